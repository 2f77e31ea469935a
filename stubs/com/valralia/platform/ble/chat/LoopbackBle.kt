/* A stand-in for the BLE radio, a device that can't be had here: TCP on loopback, port -Dble.port, a message a line. */
package com.valralia.platform.ble.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.IOException
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private val port get() = Integer.getInteger("ble.port", 47474)

private fun Socket.readLines(onLine: (String) -> Unit) =
    try { getInputStream().bufferedReader().forEachLine(onLine) } catch (_: IOException) {}

class LoopbackBleServer : BleServer {
    private val listeners = ConcurrentHashMap<String, BLEServerListener>()
    private val clients = CopyOnWriteArrayList<PrintWriter>()
    private val running = MutableStateFlow(false)

    override fun setListener(key: String, listener: BLEServerListener) { listeners[key] = listener }
    override fun isConnected(): StateFlow<Boolean> = running
    override fun getConnectedCount() = clients.size
    override fun sendMessage(message: String) = clients.forEach { it.println(message) }

    override fun start() {
        if (running.value) return
        try {
            val serverSocket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
            running.value = true
            listeners.values.forEach { it.onServerStarted() }
            thread(isDaemon = true) { while (true) serverSocket.accept().let { thread(isDaemon = true) { serve(it) } } }
        } catch (e: IOException) {
            listeners.values.forEach { it.onServerError(e.toString()) }
        }
    }

    private fun serve(socket: Socket) {
        val name = socket.remoteSocketAddress.toString()
        val out = PrintWriter(socket.getOutputStream(), true)
        clients += out
        listeners.values.forEach { it.onClientConnected(name) }
        socket.readLines { line -> listeners.values.forEach { it.onMessageReceived(name, line) } }
        clients -= out
        listeners.values.forEach { it.onClientDisconnected(name) }
    }
}

class LoopbackBleClient : BleClient {
    private val listeners = ConcurrentHashMap<String, BleClientListener>()
    private val connected = MutableStateFlow(false)
    private var out: PrintWriter? = null

    override fun setListener(key: String, listener: BleClientListener) { listeners[key] = listener }
    override fun isConnected(): StateFlow<Boolean> = connected
    override fun sendMessage(message: String) { out?.println(message) }

    override fun startScan() {
        try {
            val socket = Socket(InetAddress.getLoopbackAddress(), port)
            val name = socket.remoteSocketAddress.toString()
            listeners.values.forEach { it.onScanFound(name) }
            out = PrintWriter(socket.getOutputStream(), true)
            connected.value = true
            listeners.values.forEach { it.onConnected() }
            thread(isDaemon = true) {
                socket.readLines { line -> listeners.values.forEach { it.onMessageReceived(name, line) } }
                connected.value = false
                listeners.values.forEach { it.onDisconnected() }
            }
        } catch (e: IOException) {
            listeners.values.forEach { it.onError(e.toString()) }
        }
    }
}
