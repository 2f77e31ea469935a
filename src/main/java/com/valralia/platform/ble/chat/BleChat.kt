/*
 * Defines the message link between devices: a server that starts, counts peers and broadcasts
 * strings, and a client that scans and sends. Each side reports connections, messages and errors
 * through listener callbacks registered under a key.
 */
package com.valralia.platform.ble.chat

import kotlinx.coroutines.flow.StateFlow

interface BleServer {
    fun setListener(key: String, listener: BLEServerListener)
    fun isConnected(): StateFlow<Boolean>
    fun start()
    fun getConnectedCount(): Int
    fun sendMessage(message: String)
}

interface BLEServerListener {
    fun onServerStarted()
    fun onClientConnected(deviceName: String)
    fun onClientDisconnected(deviceName: String)
    fun onMessageReceived(senderName: String, message: String)
    fun onServerError(error: String)
}

interface BleClient {
    fun setListener(key: String, listener: BleClientListener)
    fun isConnected(): StateFlow<Boolean>
    fun startScan()
    fun sendMessage(message: String)
}

interface BleClientListener {
    fun onScanFound(deviceName: String)
    fun onConnected()
    fun onDisconnected()
    fun onMessageReceived(senderName: String, message: String)
    fun onError(error: String)
}
