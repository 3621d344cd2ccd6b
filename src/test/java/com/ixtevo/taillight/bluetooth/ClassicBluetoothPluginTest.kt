/*
 * Drives the Bluetooth plugin the way its Dart caller would. Each test launches the app, wraps the
 * engine's messenger in a DartSide, and sets up the adapter and devices through Robolectric
 * shadows. Method calls go through DartSide. Discovery and bond changes are simulated with system
 * broadcasts sent to the application. Because answers and events come through the main looper,
 * every check first idles it with await or awaitMain.
 */
package com.ixtevo.taillight.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.ixtevo.taillight.DartSide
import com.ixtevo.taillight.DartSide.EndOfStream
import com.ixtevo.taillight.DartSide.Failure
import com.ixtevo.taillight.launchApp
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassicBluetoothPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test launches a fresh app, and the plugin
     * is attached before setUp runs.
     */
    private val app = launchApp()
    private val dart = DartSide(app.get().flutterEngine!!.binaryMessenger)
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * A classic device that setUp marks as bonded. It is the target of every connect and send.
     */
    private val device = remoteDevice("00:11:22:33:44:55", "Taillight", BluetoothDevice.DEVICE_TYPE_CLASSIC)
    private val connectArgs = mapOf("address" to device.address)

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // Must run before any call that emits events, or the data and discovery events would have
        // no sink to land in.
        dart.listen()
    }

    private fun remoteDevice(address: String, name: String?, type: Int) = adapter.getRemoteDevice(address).also {
        shadowOf(it).setName(name)
        shadowOf(it).setType(type)
    }

    /**
     * EXTRA_DEVICE is put even when device is null. The bond state is added only when one is
     * given.
     */
    private fun systemBroadcast(action: String, device: BluetoothDevice? = null, bondState: Int? = null) {
        val intent = Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        bondState?.let { intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, it) }
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
    }

    // Robolectric hands out one RFCOMM socket a test, whichever UUID is asked for.
    private fun rfcomm() = device.createRfcommSocketToServiceRecord(UUID.randomUUID())

    private fun socket() = shadowOf(rfcomm())

    /**
     * Waits for the first data event as well as the answer. Tests that index dataEvents rely on
     * that empty first event already being at index 0.
     */
    private fun connect() {
        assertEquals(mapOf("status" to "connected"), dart.call("connect", connectArgs))
        assertTrue(dart.awaitMain { dart.dataEvents.isNotEmpty() })
    }

    /**
     * Idles the looper for 300 ms so that a late duplicate EndOfStream would show up. It then
     * counts them by identity.
     */
    private fun endOfStreams(): Int {
        val settled = System.currentTimeMillis() + 300
        dart.awaitMain { System.currentTimeMillis() > settled }
        return dart.dataEvents.count { it === EndOfStream }
    }

    @Test
    fun isBluetoothEnabledAnswersTheAdapterState() {
        assertEquals(true, dart.call("isBluetoothEnabled"))
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, dart.call("isBluetoothEnabled"))
    }

    @Test
    fun bondedDevicesNameFallsBackToTheAddress() {
        val unnamed = remoteDevice("66:77:88:99:AA:BB", null, BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // linkedSetOf keeps insertion order, so the answer can be compared to an ordered list.
        shadowOf(adapter).setBondedDevices(linkedSetOf(device, unnamed))

        assertEquals(
            listOf(
                mapOf("address" to device.address, "name" to "Taillight"),
                mapOf("address" to unnamed.address, "name" to unnamed.address)
            ),
            dart.call("getBondedDevices")
        )
    }

    @Test
    fun bondDeviceAnswersAtOnceOrFromTheBondBroadcast() {
        // The device is already bonded, so the call answers true without waiting for a broadcast.
        assertEquals(true, dart.call("bondDevice", connectArgs))

        val other = remoteDevice("66:77:88:99:AA:BB", "Other", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(other).setCreatedBond(true)
        // setCreatedBond(true) lets createBond succeed, so this call stays pending until a
        // broadcast or a newer bondDevice answers it.
        val superseded = dart.Call("bondDevice", mapOf("address" to other.address))
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDING)
        val call = dart.Call("bondDevice", mapOf("address" to other.address))
        // The second bondDevice for the same address makes the first one fail.
        assertEquals("BOND_FAILED", (superseded.await() as Failure).code)
        // A broadcast for another device, or a BONDING state, leaves the pending call unanswered.
        // Only BOND_BONDED for this device answers true.
        systemBroadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.BOND_NONE)
        systemBroadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other, BluetoothDevice.BOND_BONDING)
        systemBroadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other, BluetoothDevice.BOND_BONDED)
        assertEquals(true, call.await())
    }

    @Test
    fun bondDeviceFailsOnBondNoneOrARefusedCreateBond() {
        val other = remoteDevice("66:77:88:99:AA:BB", "Other", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // createBond is refused by default for a device that is not bonded, so the call fails at
        // once.
        assertEquals("BOND_FAILED", (dart.call("bondDevice", mapOf("address" to other.address)) as Failure).code)

        shadowOf(other).setCreatedBond(true)
        val call = dart.Call("bondDevice", mapOf("address" to other.address))
        // A pending bond that ends in BOND_NONE fails with BOND_FAILED.
        systemBroadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other, BluetoothDevice.BOND_NONE)
        assertEquals("BOND_FAILED", (call.await() as Failure).code)
    }

    @Test
    fun discoveryStreamsFoundDevicesThenNullAndKeepsThemForPolling() {
        assertEquals(true, dart.call("startDiscovery"))
        systemBroadcast(BluetoothDevice.ACTION_FOUND, device)
        systemBroadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)

        // The type goes out as a string: "1" for a classic device. A null event marks the end of a
        // discovery round.
        val found = mapOf("address" to device.address, "name" to "Taillight", "type" to "1")
        assertTrue(dart.awaitMain { dart.discoveryEvents.size == 2 })
        assertEquals(listOf(found, null), dart.discoveryEvents)
        assertEquals(mapOf("isFinished" to true, "devices" to listOf(found)), dart.call("getDiscoveryResults"))

        // Started again while the adapter still discovers: the cancelled round's late finished
        // broadcast does not end the new round.
        assertEquals(true, dart.call("startDiscovery"))
        // This finished broadcast comes from the cancelled round, before STARTED, and adds no
        // null. The second round then yields found and null, for 4 events in all.
        systemBroadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        systemBroadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        systemBroadcast(BluetoothDevice.ACTION_FOUND, device)
        systemBroadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        assertTrue(dart.awaitMain { dart.discoveryEvents.size == 4 })
        assertEquals(listOf(found, null, found, null), dart.discoveryEvents)
    }

    @Test
    fun discoveryLeavesOutPureBleDevicesAndAnswersFalseWhenOff() {
        val ble = remoteDevice("66:77:88:99:AA:BB", "Beacon", BluetoothDevice.DEVICE_TYPE_LE)
        val dual = remoteDevice("66:77:88:99:AA:CC", "Dual", BluetoothDevice.DEVICE_TYPE_DUAL)
        assertEquals(true, dart.call("startDiscovery"))
        // The LE-only device is dropped. The dual device, type "3", is kept.
        systemBroadcast(BluetoothDevice.ACTION_FOUND, ble)
        systemBroadcast(BluetoothDevice.ACTION_FOUND, dual)

        val found = mapOf("address" to dual.address, "name" to "Dual", "type" to "3")
        assertTrue(dart.awaitMain { dart.discoveryEvents.isNotEmpty() })
        assertEquals(listOf(found), dart.discoveryEvents)
        // No finished broadcast has arrived yet, so isFinished stays false.
        assertEquals(mapOf("isFinished" to false, "devices" to listOf(found)), dart.call("getDiscoveryResults"))

        shadowOf(adapter).setEnabled(false)
        assertEquals(false, dart.call("startDiscovery"))
    }

    @Test
    fun cancelDiscoveryRemovesTheReceiver() {
        dart.call("startDiscovery")
        // After cancelDiscovery answers null, later broadcasts add no events, which shows the
        // receiver is gone.
        assertEquals(null, dart.call("cancelDiscovery"))
        systemBroadcast(BluetoothDevice.ACTION_FOUND, device)
        systemBroadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)

        assertEquals(emptyList<Any?>(), dart.discoveryEvents)
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun connectOpensTheSocketAndSendsAnEmptyFirstEvent() {
        connect()

        assertTrue(rfcomm().isConnected)
        // The only event after connecting is an empty byte array.
        assertArrayEquals(ByteArray(0), dart.dataEvents.single() as ByteArray)
    }

    @Test
    fun connectFailsWithoutAddressOrWhenEverySocketAttemptFails() {
        // Without an address, connect fails before any socket is tried.
        assertEquals("INVALID_ARG", (dart.call("connect", emptyMap()) as Failure).code)

        socket().setConnectException(IOException("refused"))
        rfcomm().close()
        assertEquals("CONNECT_FAILED", (dart.call("connect", connectArgs) as Failure).code)
        // A failed connect is also sent as an error on the data stream.
        assertTrue(dart.awaitMain { dart.dataEvents.isNotEmpty() })
        assertEquals("CONNECT_FAILED", (dart.dataEvents.first() as Failure).code)
    }

    @Test
    fun connectAgainCancelsTheEarlierConnectWithoutTouchingTheNewSession() {
        val other = remoteDevice("66:77:88:99:AA:BB", "Other", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(other).setCreatedBond(true)
        // This connect to a device that is not bonded stays pending. The connect that follows
        // cancels it.
        val pairing = dart.Call("connect", mapOf("address" to other.address))
        connect()

        assertEquals("CONNECT_FAILED", (pairing.await() as Failure).code)
        // Cancelling the earlier connect adds nothing to the data stream and leaves the new socket
        // connected.
        assertEquals(1, dart.dataEvents.size)
        assertTrue(rfcomm().isConnected)
    }

    @Test
    fun receiveStreamsChunksAndRemoteEofEndsTheStreamOnce() {
        connect()
        socket().getInputStreamFeeder().write("hello".toByteArray())
        // Each chunk read from the socket arrives as one byte-array event after the empty first
        // one.
        assertTrue(dart.awaitMain { dart.dataEvents.size == 2 })
        assertArrayEquals("hello".toByteArray(), dart.dataEvents[1] as ByteArray)

        socket().getInputStreamFeeder().close()
        // When the remote side reaches end of stream, a DISCONNECTED error is sent, then
        // EndOfStream.
        assertTrue(dart.awaitMain { dart.dataEvents.size == 4 })
        assertEquals("DISCONNECTED", (dart.dataEvents[2] as Failure).code)
        assertEquals(EndOfStream, dart.dataEvents[3])
        // Disconnecting after the stream has already ended answers null and adds no second
        // EndOfStream.
        assertEquals(null, dart.call("disconnect"))
        assertEquals(1, endOfStreams())
    }

    @Test
    fun sendWritesTheBytesToTheDevice() {
        connect()
        assertEquals(true, dart.call("send", mapOf("data" to "ping".toByteArray())))

        val sink = socket().getOutputStreamSink()
        // The sink holds exactly the bytes the plugin wrote to the socket.
        val received = ByteArray(sink.available()).also { sink.read(it) }
        assertArrayEquals("ping".toByteArray(), received)
    }

    @Test
    fun sendFailsWhenNotConnectedOrTheWriteFails() {
        assertEquals("NOT_CONNECTED", (dart.call("send", mapOf("data" to "ping".toByteArray())) as Failure).code)

        connect()
        // Closing the sink makes the next write fail, so send answers SEND_FAILED.
        socket().getOutputStreamSink().close()
        assertEquals("SEND_FAILED", (dart.call("send", mapOf("data" to "ping".toByteArray())) as Failure).code)
    }

    @Test
    fun disconnectAnswersNullAndEndsTheDataStreamOnce() {
        connect()
        assertEquals(null, dart.call("disconnect"))

        assertTrue(dart.awaitMain { EndOfStream in dart.dataEvents })
        // disconnect sends exactly one EndOfStream and closes the socket.
        assertEquals(1, endOfStreams())
        assertFalse(rfcomm().isConnected)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(DartSide.NotImplemented, dart.call("reboot"))
    }

    @Test
    fun destroyingTheActivityDetachesThePlugin() {
        val other = remoteDevice("66:77:88:99:AA:BB", "Other", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(other).setCreatedBond(true)
        dart.call("startDiscovery")
        dart.Call("bondDevice", mapOf("address" to other.address))
        // The connect is held blocked, so it is still in flight when the activity is destroyed.
        socket().blockConnect()
        val connecting = dart.Call("connect", connectArgs)
        assertTrue(dart.awaitMain { rfcomm().isConnected })

        // Destroying the activity destroys the engine, which detaches the plugin.
        app.destroy()

        // Detaching fails the pending connect, closes the socket and unregisters every receiver:
        // both the discovery receiver and the bond receiver.
        assertEquals("CONNECT_FAILED", (connecting.await() as Failure).code)
        assertFalse(rfcomm().isConnected)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.isEmpty())
    }
}
