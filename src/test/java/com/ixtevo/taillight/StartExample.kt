/*
 * Starts the app as the launcher does and plays its hosts: Robolectric's Bluetooth shadows stand in
 * for the phone's radio, one bonded SPP device and one more found by discovery, and DartSide plays
 * the Flutter UI. Prints each call with its answer, each event and what the device received. It is
 * not a test and asserts nothing: it sits here only because the Robolectric runner must load it.
 * Run it with the README's command.
 */
package com.ixtevo.taillight

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val address = System.getProperty("device.address", "00:11:22:33:44:55")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(System.getProperty("device.name", "Taillight"))
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val nearby = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(nearby).setName("Nearby")
        shadowOf(nearby).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)

        val app = launchApp()
        val dart = DartSide(app.get().flutterEngine!!.binaryMessenger) { println(it) }
        dart.listen()
        dart.call("isBluetoothEnabled")
        dart.call("getBondedDevices")
        dart.call("startDiscovery")
        val context = RuntimeEnvironment.getApplication()
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby))
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        dart.awaitMain { dart.discoveryEvents.size == 2 }
        dart.call("getDiscoveryResults")
        dart.call("bondDevice", mapOf("address" to address))
        dart.call("connect", mapOf("address" to address))
        dart.call("send", mapOf("data" to System.getProperty("send", "ping").toByteArray()))

        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        val received = ByteArray(socket.getOutputStreamSink().available())
        socket.getOutputStreamSink().read(received)
        println("device received \"${String(received)}\"")
        socket.getInputStreamFeeder().write(System.getProperty("reply", "pong").toByteArray())
        dart.awaitMain { dart.dataEvents.size == 2 }
        dart.call("disconnect")
        dart.awaitMain { DartSide.EndOfStream in dart.dataEvents }
        app.destroy()
        println("activity destroyed, plugin detached")
    }
}
