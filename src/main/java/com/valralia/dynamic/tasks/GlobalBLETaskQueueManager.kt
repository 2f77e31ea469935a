/*
 * Synchronizes locally created task records between two devices over BLE. A device configured as a
 * client repeatedly gathers tasks in CREATED or RECEIVED status, sends them as JSON chunks between
 * start and end markers, and marks them SENT_TO_SERVER when the server answers "completed". A
 * device configured as a server joins each sender's chunks, decodes them, inserts each task and
 * sends that answer back. The send loop and the client listener share lastFiltered, which holds
 * the batch still waiting for an answer.
 */
package com.valralia.dynamic.tasks

import com.russhwolf.settings.Settings
import com.valralia.dynamic.domain.repository.TaskDBRepository
import com.valralia.dynamic.models.domain.task.TaskLocalUI
import com.valralia.dynamic.models.domain.task.TaskStatusEnum
import com.valralia.platform.ble.chat.BLEServerListener
import com.valralia.platform.ble.chat.BleClient
import com.valralia.platform.ble.chat.BleClientListener
import com.valralia.platform.ble.chat.BleServer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.ConcurrentHashMap

data object GlobalBLETaskQueueManager : KoinComponent {


    private const val START = "start"
    private const val END = "end"
    private const val COMPLETED = "completed"
    private val taskDBRepository: TaskDBRepository by inject()
    private val json: Json by  inject()

    private val settings: Settings  by  inject()
    private val client: BleClient by inject()

    private val server: BleServer by inject()


    private const val DELAY_TIME_MIN = 5000L
    private const val DELAY_TIME = 15000L


    internal const val BLE_SETTINGS_TYPE = "BLE_SETTINGS_TYPE"


    /**
     * Runs the startup in a fixed order after a 15 s wait. sentByBLE only starts once autoStart
     * has returned, and autoStart keeps polling until a role is stored in the settings.
     */
    fun init() {
        GlobalScope.launch {
            delay(DELAY_TIME)
            initListener()
            autoStart()
            sentByBLE()
        }

    }


    /**
     * Polls the stored role every 10 s until it is non-blank. A value containing SERVER is checked
     * first, so it wins over CLIENT. The device is started only if it is not already connected. A
     * value that matches neither role returns without starting anything, and any exception retries
     * the loop after 5 s.
     */
    suspend fun autoStart() {

        while (true) try {
            val type = settings.getStringOrNull(BLE_SETTINGS_TYPE)
            if (type.isNullOrBlank()) {
                delay(10000)
                continue
            }

            if (type.contains("SERVER", ignoreCase = true)) {
                if (!server.isConnected().value)
                    server.start()
            } else if (type.contains("CLIENT", ignoreCase = true)) {
                if (!client.isConnected().value)
                    client.startScan()
            }
            return
        } catch (_: Exception) {
            delay(DELAY_TIME_MIN)
        }
    }




    /**
     * Both listeners are registered whatever the role is. If registering throws, the method waits
     * 5 s and calls itself again.
     */
    internal suspend fun initListener() {
    try {
        /* ── Server (host) ──────────────────────────────────────────── */
        server.setListener("server", object : BLEServerListener {
            override fun onServerStarted() {
                setStatus("Advertising — waiting for clients")
            }

            override fun onClientConnected(deviceName: String) {
                val count = server.getConnectedCount()
                setStatus("$count client${if (count == 1) "" else "s"} connected")
            }

            override fun onClientDisconnected(deviceName: String) {
                val count = server.getConnectedCount()
                setStatus(
                    if (count == 0) "Waiting for clients"
                    else "$count client${if (count == 1) "" else "s"} connected"
                )
            }

            // Incoming chunks are buffered per sender name, so several clients can send at the
            // same time without mixing their data.
            override fun onMessageReceived(senderName: String, message: String) {
                handleMessage(senderName, message)
            }

            override fun onServerError(error: String) {
                setError(error)
                setStatus("Error: $error")
                stopLoading()
            }
        })

        /* ── Client (joiner) ────────────────────────────────────────── */
        client.setListener("client", object : BleClientListener {
            override fun onScanFound(deviceName: String) {
                setStatus("Found \"$deviceName\", connecting…")
            }

            override fun onConnected() {
                setStatus("Connected to server")
            }

            override fun onDisconnected() {
                setStatus("Disconnected")
            }

            override fun onMessageReceived(senderName: String, message: String) {
                // Only the "completed" reply is handled. Each task in the batch still waiting for
                // a reply is marked sent, and clearing the batch lets the send loop build a new
                // one.
                if (message == COMPLETED){
                    GlobalScope.launch {
                        lastFiltered.forEach {
                            taskDBRepository.changeStatus(it.tasksGuid, TaskStatusEnum.SENT_TO_SERVER)
                        }
                        lastFiltered = emptyList()
                    }
                }
            }

            override fun onError(error: String) {
                setError(error)
                setStatus("Error: $error")
                stopLoading()
            }
        })
        }catch (e:Exception){
            delay(DELAY_TIME_MIN)
            initListener()
        }
    }

    /**
     * Holds the batch that was sent but not yet confirmed. While it is non-empty, the send loop
     * sends nothing new.
     */
    internal var lastFiltered = emptyList<TaskLocalUI>()


    private  suspend fun sentByBLE() {

        while (true) try{

        val type = settings.getStringOrNull(BLE_SETTINGS_TYPE)
        println(client)
        // If no reply has cleared the batch, this waits another 15 s and drops it. Tasks that are
        // still CREATED or RECEIVED are then picked up and resent on a later pass.
        if (lastFiltered.isNotEmpty()){

            delay(DELAY_TIME)
            lastFiltered = emptyList()
            continue

        }else if (!client.isConnected().value || type.isNullOrBlank() || type.contains("server", ignoreCase = true)) {

            // Sending happens only on a connected client whose role is not server. Otherwise the
            // loop tries autoStart again, with 15 s waits before and after it.
            delay(DELAY_TIME)
            autoStart()
            delay(DELAY_TIME)
            continue

        }
            val tasks =  taskDBRepository.loadTasks()

            val filtered =  tasks.filter { it.taskStatus == "CREATED" || it.taskStatus == "RECEIVED" }
        if (filtered.isEmpty()) {
            delay(DELAY_TIME)
            continue
        }
        val data = json.encodeToString(filtered)

        // The JSON is split into 200-character pieces. For example, 450 characters gives pieces of
        // 200, 200 and 50, each sent after a 50 ms pause.
        val chunks = data.chunked(200)

        client.sendMessage(START)
            delay(50)
        for (chunk in chunks) {
            delay(50)
            client.sendMessage(chunk)
        }
        delay(50)

        client.sendMessage(END)

        // The batch is set only after the end marker has been sent, so the "completed" reply from
        // the server updates exactly these tasks.
        lastFiltered = filtered
        delay(DELAY_TIME)

        }catch (_:Exception){
            delay(DELAY_TIME)
        }
    }





    /**
     * Maps each sender name to the JSON text received from it so far.
     */
    private val jsonTemp = ConcurrentHashMap<String, String>()


    internal fun handleMessage(senderName: String, message: String?) {
        when(message) {

            START -> {
                // A start marker resets this sender's buffer, which discards any earlier transfer
                // that was left incomplete.
                jsonTemp[senderName] = ""
                setStatus(true)
            }

            END -> {
                setStatus(false)


                // If decoding fails, the text and the error are printed and the method returns
                // without replying. The client's batch then stays unconfirmed and is later resent.
                val data = try {
                    json.decodeFromString<List<TaskLocalUI>>(jsonTemp[senderName].orEmpty())
                } catch (e:Exception){
                    println(jsonTemp[senderName])
                    println(e)
                    return
                }

                data.forEach {
                    // Each received task is stored as a new record built from its fields. Its
                    // status is not copied.
                    taskDBRepository.insertFrom(
                        name = it.name,
                        taskTypeGuid = it.taskTypeGuid,
                        usersGuid = it.usersGuid,
                        tenantsGuid = it.tenantsGuid,
                        taskCreateDateTime = it.taskCreateDateTime,
                        taskReceiveDateTime = it.taskReceiveDateTime,
                        parameters = it.parameters
                    )
                }

                server.sendMessage(COMPLETED)
                setSuccess("Received")
            }
            else -> {
                if (message != null) {
                    // Appends the chunk to this sender's buffer and creates the entry if none
                    // exists. A chunk that arrives before any start marker is still kept.
                    jsonTemp.merge(senderName, message, String::plus)
                }
            }
        }




    }



    /**
     * All status, success, error and loading reporting only prints to standard output, or to
     * standard error for errors.
     */
    private fun setStatus(status : String)  {
        println(status)
    }
    private fun setStatus(status : Boolean)  {
        println(if (status) "Receiving…" else "Received all chunks")
    }


    private fun setSuccess(message: String) {
        println(message)
    }


    internal fun setError(message: String) {
        System.err.println(message)
    }


    internal fun stopLoading() {
        println("Loading stopped")
    }



}
