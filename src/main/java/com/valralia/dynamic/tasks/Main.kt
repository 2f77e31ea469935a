/*
 * Builds a device from the command line. deviceModule registers a JSON codec, in-memory settings
 * that hold the optional role, the task database and the loopback server and client, all as Koin
 * singletons. main starts Koin before GlobalBLETaskQueueManager.init, then joins its own thread,
 * which never returns.
 */
package com.valralia.dynamic.tasks

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.valralia.dynamic.domain.repository.TaskDBRepository
import com.valralia.platform.ble.chat.BleClient
import com.valralia.platform.ble.chat.BleServer
import com.valralia.platform.ble.chat.LoopbackBleClient
import com.valralia.platform.ble.chat.LoopbackBleServer
import kotlinx.serialization.json.Json
import org.koin.core.context.startKoin
import org.koin.dsl.module
import java.util.Properties

/** The parts of one device: its own task database and Settings, which hold its role when one is given. */
fun deviceModule(databaseFile: String, role: String?) = module {
    single<Json> { Json }
    // The Properties start empty, so without a role argument the settings key is absent.
    single<Settings> { PropertiesSettings(Properties()).apply { role?.let { putString(GlobalBLETaskQueueManager.BLE_SETTINGS_TYPE, it) } } }
    single { TaskDBRepository(databaseFile) }
    single<BleServer> { LoopbackBleServer() }
    single<BleClient> { LoopbackBleClient() }
}

/** Starts a device: `<database file> [SERVER|CLIENT]`. */
fun main(args: Array<String>) {
    // args[0] is required; without a database path this throws.
    startKoin { modules(deviceModule(args[0], args.getOrNull(1))) }
    GlobalBLETaskQueueManager.init()
    Thread.currentThread().join()
}
