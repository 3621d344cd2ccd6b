/*
 * Bridges Android Bluetooth Classic to Flutter through one method channel and two event channels,
 * covering bonded-device listing, discovery, pairing, RFCOMM connection, sending and
 * disconnecting. A connect call hands off to a worker thread that pairs if needed, stops
 * discovery, and opens the socket with retries and a timeout. It then starts a read thread that
 * streams received chunks on the data event channel. All teardown goes through the synchronized
 * disconnectSync, which clears the shared socket, stream and read-thread fields. The
 * connectGeneration counter lets disconnect, cleanup or a newer connect cancel an older worker,
 * and terminalEventEmitted ensures each session ends its data stream once.
 */
package com.ixtevo.taillight.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * 经典蓝牙 (SPP) Flutter 插件
 * 采用阻塞 I/O + 独立线程读取模型
 */
class ClassicBluetoothPlugin : FlutterPlugin {

    /**
     * The three channel names are the identifiers Dart code must use to reach the method handler
     * and the two event streams registered in setup.
     */
    companion object {
        const val CHANNEL = "com.ixtevo.taillight/bluetooth"
        const val EVENT_CHANNEL = "com.ixtevo.taillight/bluetooth_data"
        const val DISCOVERY_EVENT_CHANNEL = "com.ixtevo.taillight/bluetooth_discovery"
        
        /**
         * The service UUID passed to createRfcommSocketToServiceRecord for every connection
         * attempt.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * With a 250 ms poll interval, the 8000 ms pairing wait allows at most 32 status checks
         * before connect gives up on pairing.
         */
        private const val PAIRING_WAIT_TIMEOUT_MS = 8000L
        private const val BOND_POLL_INTERVAL_MS = 250L

        // socket.connect() 阻塞上限：到顶时强制关闭 socket 去中断，避免 UI 被永久卡住。
        private const val SOCKET_CONNECT_TIMEOUT_MS = 5000L
    }

    /**
     * Set only in onAttachedToEngine. Receivers cannot be registered or unregistered without it,
     * so bondDevice and discovery depend on the plugin being attached.
     */
    private var context: Context? = null
    private var channel: MethodChannel? = null
    /**
     * Set and cleared by the data channel's stream handler. Callers use it through a safe call, so
     * with no listener, events are silently dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    // 每轮连接的终止事件（error / endOfStream）只发送一次。
    @Volatile
    private var terminalEventEmitted = false
    
    /**
     * The socket and its streams are written by the connect worker thread and cleared by
     * disconnectSync. send and the read thread only take local snapshots of them.
     */
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null

    /**
     * Held only so disconnectSync can interrupt the thread that startReadThread created.
     */
    private var readThread: Thread? = null

    /**
     * At most one bond receiver exists at a time, because bondDevice unregisters the previous one
     * before creating another.
     */
    private var bondReceiver: BroadcastReceiver? = null
    // The bondDevice call that bondReceiver is to answer.
    private var bondResult: MethodChannel.Result? = null
    private var discoveryReceiver: BroadcastReceiver? = null
    /**
     * Sink for the discovery event stream: each device map as it is found, then a null value when
     * discovery finishes.
     */
    private var discoveryEventSink: EventChannel.EventSink? = null
    @Volatile
    private var isDiscoveryFinished: Boolean = false

    // 每次 connect / disconnect / cleanup 自增；后台连接线程对比捕获的 generation，
    // 不一致即认为本轮连接已作废并停止后续阻塞操作。
    @Volatile
    private var connectGeneration: Long = 0L

    /**
     * Main-looper handler. Every result and event-sink call made from a background thread is
     * posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Found devices are guarded by synchronizing on the list itself, because the receiver appends
     * while getDiscoveryResults copies.
     */
    private val discoveredDevices = mutableListOf<Map<String, String>>()

    /**
     * The context must be stored before setup, since the handlers registered there read it later.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        setup(binding.binaryMessenger)
    }

    /**
     * The bond receiver is released before cleanup, and cleanup releases it again. The second call
     * does nothing because the field is already null.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        unregisterBondReceiver()
        cleanup()
    }

    /**
     * Registers the method handler, the data stream handler and the discovery stream handler on
     * the same messenger.
     */
    private fun setup(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).also { ch ->
            ch.setMethodCallHandler { call, result ->
                try {
                    // Each branch either answers result immediately or hands result to code that
                    // answers it later, from a receiver or the connect worker.
                    when (call.method) {
                        "isBluetoothEnabled" -> {
                            val adapter = BluetoothAdapter.getDefaultAdapter()
                            // A missing adapter reports false here, while the other calls report
                            // BT_UNAVAILABLE.
                            result.success(adapter?.isEnabled ?: false)
                        }
                        "getBondedDevices" -> getBondedDevices(result)
                        "bondDevice" -> bondDevice(call, result)
                        "startDiscovery" -> startDiscovery(result)
                        "cancelDiscovery" -> cancelDiscovery(result)
                        "getDiscoveryResults" -> getDiscoveryResults(result)
                        "connect" -> connect(call, result)
                        "send" -> send(call, result)
                        "disconnect" -> disconnect(result)
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    // Only catches exceptions thrown synchronously by a handler. Failures inside
                    // the connect worker thread or receivers are reported by their own code.
                    result.error("BT_ERROR", e.message, null)
                }
            }
        }

        // The data channel carries received byte chunks, connection errors and end-of-stream. Only
        // the sink reference is kept.
        EventChannel(messenger, EVENT_CHANNEL).also { ec ->
            ec.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }
                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })
        }

        // Discovery has its own channel so device-found events stay separate from connection data.
        val discoveryEc = EventChannel(messenger, DISCOVERY_EVENT_CHANNEL)
        discoveryEc.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                discoveryEventSink = events
                Log.d("BtPlugin", "discoveryEventSink 已设置: ${events != null}")
            }
            override fun onCancel(arguments: Any?) {
                discoveryEventSink = null
                Log.d("BtPlugin", "discoveryEventSink 已取消")
            }
        })
    }

    /**
     * Returns a list of address/name maps for every bonded device. The name falls back to the
     * address when the system reports none.
     */
    private fun getBondedDevices(result: MethodChannel.Result) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            result.error("BT_UNAVAILABLE", "Bluetooth not supported", null)
            return
        }
        val devices = adapter.bondedDevices.map { device ->
            mapOf("address" to device.address, "name" to (device.name ?: device.address))
        }
        result.success(devices)
    }

    /**
     * Resets the collected results and the finished flag before starting, so each discovery round
     * starts from an empty list.
     */
    private fun startDiscovery(result: MethodChannel.Result) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Log.e("BtPlugin", "startDiscovery: 蓝牙不可用")
            result.error("BT_UNAVAILABLE", "Bluetooth not supported", null)
            return
        }
        if (!adapter.isEnabled) {
            Log.e("BtPlugin", "startDiscovery: 蓝牙未开启")
            result.success(false)
            return
        }
        // Any discovery already running is cancelled so the new round restarts cleanly. The
        // cancelled round's finished broadcast may still come, so the new receiver then waits for
        // its own round to start.
        val restarted = adapter.isDiscovering
        if (restarted) {
            adapter.cancelDiscovery()
        }
        synchronized(discoveredDevices) { discoveredDevices.clear() }
        isDiscoveryFinished = false

        // Receivers are registered before startDiscovery so the earliest ACTION_FOUND broadcasts
        // are not missed.
        registerDiscoveryReceivers(awaitStart = restarted)
        // The Dart side receives the adapter's own true/false. The receivers stay registered
        // either way until finish or cancel.
        val started = adapter.startDiscovery()
        Log.d("BtPlugin", "startDiscovery 结果: $started")
        result.success(started)
    }

    /**
     * Removing the receiver here means no ACTION_DISCOVERY_FINISHED is handled, so
     * isDiscoveryFinished stays false and no null end event is sent.
     */
    private fun cancelDiscovery(result: MethodChannel.Result) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter?.isDiscovering == true) {
            adapter.cancelDiscovery()
        }
        unregisterDiscoveryReceiver()
        result.success(null)
    }

    /**
     * Polling alternative to the event stream. It returns a copy taken under the list's lock,
     * together with the finished flag.
     */
    private fun getDiscoveryResults(result: MethodChannel.Result) {
        val devices = synchronized(discoveredDevices) {
            discoveredDevices.toList()
        }
        result.success(mapOf(
            "isFinished" to isDiscoveryFinished,
            "devices" to devices
        ))
    }

    /**
     * Replaces any earlier receiver, so only one discovery receiver is ever registered. Without a
     * context nothing is registered and no results are collected.
     */
    private fun registerDiscoveryReceivers(awaitStart: Boolean) {
        unregisterDiscoveryReceiver()
        val ctx = this.context ?: return

        discoveryReceiver = object : BroadcastReceiver() {
            // Until this round's ACTION_DISCOVERY_STARTED, a finished broadcast is the cancelled
            // round's and is ignored.
            private var roundStarted = !awaitStart

            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> roundStarted = true
                    BluetoothDevice.ACTION_FOUND -> {
                        // A broadcast without a device extra is ignored.
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                        // Falls back to the address both when the name is null and when reading it
                        // is denied by a SecurityException.
                        val name = try {
                            device.name ?: device.address
                        } catch (e: SecurityException) {
                            device.address
                        }

                        // 设备类型：0=未知, 1=经典蓝牙, 2=BLE, 3=双模
                        val deviceType = try {
                            device.type
                        } catch (e: SecurityException) {
                            BluetoothDevice.DEVICE_TYPE_UNKNOWN
                        }
                        Log.d("BtPlugin", "ACTION_FOUND: name=$name, address=${device.address}, type=$deviceType")

                        // 纯 BLE 设备(type=2)无法建立 SPP socket，直接跳过
                        if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                            Log.d("BtPlugin", "跳过纯 BLE 设备: $name")
                            return
                        }

                        // Each found device is stored twice: in the list for polling and, below,
                        // as a live event. Both carry the same three keys, with type as a string.
                        synchronized(discoveredDevices) {
                            discoveredDevices.add(mapOf(
                                "address" to device.address,
                                "name" to name,
                                "type" to deviceType.toString()
                            ))
                        }
                        // Posted to the main looper so the sink is always called from the main
                        // thread.
                        mainHandler.post {
                            discoveryEventSink?.success(mapOf(
                                "address" to device.address,
                                "name" to name,
                                "type" to deviceType.toString()
                            ))
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        if (!roundStarted) return
                        Log.d("BtPlugin", "ACTION_DISCOVERY_FINISHED 搜索结束")
                        // The flag is set before the null event is posted, so a poll made after
                        // the event sees isFinished true.
                        isDiscoveryFinished = true
                        mainHandler.post {
                            discoveryEventSink?.success(null)
                        }
                        // The receiver removes itself after finishing, so a later discovery needs
                        // startDiscovery again to register it.
                        unregisterDiscoveryReceiver()
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // From API 33, registerReceiver is given an export flag. Older versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(discoveryReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(discoveryReceiver, filter)
        }
        Log.d("BtPlugin", "discoveryReceiver 已注册")
    }

    /**
     * Exceptions from unregistering, such as a receiver that is not registered, are ignored. The
     * field is always cleared.
     */
    private fun unregisterDiscoveryReceiver() {
        try {
            discoveryReceiver?.let { context?.unregisterReceiver(it) }
        } catch (_: Exception) {}
        discoveryReceiver = null
    }

    /**
     * Answers immediately when the device is already bonded or on error. Otherwise the answer
     * comes from the bond-state receiver or from createBond failing.
     */
    private fun bondDevice(call: MethodCall, result: MethodChannel.Result) {
        // A missing address becomes an empty string. getRemoteDevice throws on an invalid address,
        // and the handler in setup turns that into BT_ERROR.
        val address = call.argument<String>("address") ?: ""
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            result.error("BT_UNAVAILABLE", "Bluetooth not supported", null)
            return
        }
        val device = adapter.getRemoteDevice(address)
        if (device == null) {
            result.error("DEVICE_NOT_FOUND", "Device not found: $address", null)
            return
        }
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            result.success(true)
            return
        }
        val ctx = this.context ?: run {
            result.error("NO_CONTEXT", "Context unavailable", null)
            return
        }
        // Only one pairing is tracked at a time, so any earlier bond receiver is dropped first and
        // its call is answered.
        bondResult?.error("BOND_FAILED", "Pairing superseded by a newer request", null)
        unregisterBondReceiver()
        bondReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == intent.action) {
                    val changedDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // ACTION_BOND_STATE_CHANGED fires for every device, so events for other
                    // addresses are skipped.
                    if (changedDevice?.address != address) return
                    val newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    when (newState) {
                        BluetoothDevice.BOND_BONDED -> {
                            unregisterBondReceiver()
                            // BONDED and NONE both unregister first, so the result is answered
                            // from this receiver at most once.
                            mainHandler.post { result.success(true) }
                        }
                        BluetoothDevice.BOND_NONE -> {
                            unregisterBondReceiver()
                            mainHandler.post { result.error("BOND_FAILED", "Pairing failed or rejected", null) }
                        }
                        BluetoothDevice.BOND_BONDING -> {
                            // 配对进行中，继续等待配对完成
                        }
                    }
                }
            }
        }
        bondResult = result
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(bondReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(bondReceiver, filter)
        }
        // If createBond returns true, the outcome arrives through the receiver. If it returns
        // false or throws, the receiver is removed and the error is returned here.
        try {
            val started = device.createBond()
            if (!started) {
                unregisterBondReceiver()
                result.error("BOND_FAILED", "Cannot create bond", null)
            }
        } catch (e: Exception) {
            unregisterBondReceiver()
            result.error("BOND_FAILED", e.message, null)
        }
    }

    /**
     * True once connect, disconnect or cleanup has incremented the counter since the worker
     * captured its value.
     */
    private fun isConnectStale(capturedGeneration: Long): Boolean {
        return connectGeneration != capturedGeneration
    }

    // 最多尝试 3 次标准 SPP UUID 的 secure RFCOMM 连接，每次尝试前检查本轮连接是否已作废；
    // 失败时关闭 socket，完整回滚由外围 connect() 负责。
    private fun trySocketConnect(device: BluetoothDevice, generation: Long): Boolean {
        for (attempt in 1..3) {
            if (isConnectStale(generation)) {
                Log.d("BtPlugin", "trySocketConnect: 本轮连接已作废，停止建链")
                return false
            }
            // This attempt's own socket: a failed or cancelled attempt closes and clears only it,
            // never a newer worker's socket in the field.
            var attemptSocket: BluetoothSocket? = null
            try {
                Log.d("BtPlugin", "trySocketConnect: 第 $attempt 次，标准 SPP UUID")
                // Also stored in the field, so disconnectSync on another thread can close it while
                // it is connecting.
                attemptSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                socket = attemptSocket
                connectSocketWithTimeout(attemptSocket)
                Log.d("BtPlugin", "trySocketConnect: 连接成功")
                // 建链期间本轮连接若已作废，关闭刚建好的 socket
                if (isConnectStale(generation)) {
                    Log.d("BtPlugin", "trySocketConnect: 建链期间本轮连接已作废，关闭 socket")
                    try { attemptSocket?.close() } catch (_: Exception) {}
                    if (socket === attemptSocket) socket = null
                    return false
                }
                return true
            } catch (e: Exception) {
                Log.e("BtPlugin", "trySocketConnect: 第 $attempt 次失败 - ${e.message}")
                try { attemptSocket?.close() } catch (_: Exception) {}
                if (socket === attemptSocket) socket = null
                // Sleeps 800 ms only between attempts and only if still current. Worst case is 3 ×
                // (5000 + 500) ms plus 2 × 800 ms, about 18.1 s.
                if (attempt < 3 && !isConnectStale(generation)) {
                    // 固定短延迟后重试
                    Thread.sleep(800)
                }
            }
        }
        return false
    }

    // 在独立线程上执行 socket.connect() 并限时等待；超时则关闭 socket 中断连接并抛出 IOException，
    // 连接线程内的异常原样抛给调用方。
    private fun connectSocketWithTimeout(socket: BluetoothSocket) {
        // Written by the connect thread and read only after join, so the caller sees the connect
        // thread's exception once that thread has ended.
        var connectError: Exception? = null
        val connectThread = Thread {
            try {
                socket.connect()
            } catch (e: Exception) {
                connectError = e
            }
        }
        connectThread.start()
        // Waits up to SOCKET_CONNECT_TIMEOUT_MS. A thread still alive afterwards means connect()
        // is still blocking.
        connectThread.join(SOCKET_CONNECT_TIMEOUT_MS)

        if (connectThread.isAlive) {
            Log.e("BtPlugin", "socket.connect 超时（${SOCKET_CONNECT_TIMEOUT_MS}ms），强制关闭 socket 中断连接")
            // 关闭 socket 以打断仍在阻塞的 connect()
            try { socket.close() } catch (_: Exception) {}
            // Gives the interrupted connect thread up to 500 ms to exit, then reports a timeout
            // whether or not it has exited.
            connectThread.join(500)
            throw IOException("socket connect timeout (${SOCKET_CONNECT_TIMEOUT_MS}ms)")
        }

        // A failure inside the time limit is rethrown unchanged, so trySocketConnect logs the
        // original message.
        connectError?.let { throw it }
    }

    /**
     * Returns without answering. The worker thread later posts either a connected map or an error
     * to result.
     */
    private fun connect(call: MethodCall, result: MethodChannel.Result) {
        val address = call.argument<String>("address")
        if (address == null) {
            result.error("INVALID_ARG", "address required", null)
            return
        }
        Log.d("BtPlugin", "connect: 开始连接 address=$address")
        // Any earlier connection is torn down first. If its socket is still connected after a
        // failed close, the new connect is refused.
        val previous = disconnectSync(bestEffort = false)
        if (!previous.socketClosed) {
            result.error("DISCONNECT_FAILED", previous.socketError?.message ?: "disconnect failed", null)
            return
        }
        // Incrementing before starting the worker invalidates any older worker still in flight.
        // This worker keeps its own captured value.
        connectGeneration++
        val generation = connectGeneration
        // Everything blocking runs here: pairing polls, discovery wait, socket retries and stream
        // setup.
        Thread {
            try {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw Exception("Device not found: $address")
                val device = adapter.getRemoteDevice(address)
                    ?: throw Exception("Device not found: $address")

                val bondState = device.bondState
                Log.d("BtPlugin", "connect: 配对状态=$bondState (BOND_BONDED=12)")
                // Pairing is started here only when the device is not already bonded.
                if (bondState != BluetoothDevice.BOND_BONDED) {
                    Log.d("BtPlugin", "connect: 开始自动配对（会弹出系统配对弹窗）...")
                    val bondStarted = device.createBond()
                    Log.d("BtPlugin", "connect: createBond 返回=$bondStarted")
                    if (!bondStarted) {
                        throw Exception("Auto pair failed")
                    }
                    // 轮询配对状态；出现过 BONDING 后回到 NONE 视为配对被取消或失败
                    var waited = 0L
                    var sawBonding = false
                    // Loops until bonded or 8000 ms have passed. NONE before any BONDING is
                    // tolerated, since pairing may not have begun yet, but NONE after BONDING
                    // fails at once.
                    while (device.bondState != BluetoothDevice.BOND_BONDED && waited < PAIRING_WAIT_TIMEOUT_MS) {
                        if (isConnectStale(generation)) {
                            throw Exception("连接已取消")
                        }
                        when (device.bondState) {
                            BluetoothDevice.BOND_BONDING -> sawBonding = true
                            BluetoothDevice.BOND_NONE -> if (sawBonding) throw Exception("配对被取消或失败")
                        }
                        Thread.sleep(BOND_POLL_INTERVAL_MS)
                        waited += BOND_POLL_INTERVAL_MS
                    }
                    Log.d("BtPlugin", "connect: 配对结束，最终状态=${device.bondState}，耗时=${waited}ms")
                    // The loop can also end because time ran out, so the bond state is checked
                    // again before going on.
                    if (device.bondState != BluetoothDevice.BOND_BONDED) {
                        throw Exception("配对未完成（8秒内未确认），请点击系统弹窗中的「配对」后再点一次连接")
                    }
                    // Pauses 2500 ms after a fresh bond before opening the socket. This is skipped
                    // when the device was already bonded.
                    Thread.sleep(2500)
                }
                if (isConnectStale(generation)) {
                    throw Exception("连接已取消")
                }

                Log.d("BtPlugin", "connect: 创建 RFCOMM socket...")
                // Waits up to 2000 ms in 200 ms steps, at most 10 checks, for discovery to stop,
                // and exits early if the connection has been cancelled.
                adapter.cancelDiscovery()
                var discoveryWaited = 0
                while (adapter.isDiscovering && discoveryWaited < 2000 && !isConnectStale(generation)) {
                    Thread.sleep(200)
                    discoveryWaited += 200
                }
                if (discoveryWaited > 0) {
                    Log.d("BtPlugin", "connect: discovery 取消等待完成，耗时=${discoveryWaited}ms")
                }

                if (!trySocketConnect(device, generation)) {
                    if (isConnectStale(generation)) {
                        throw Exception("连接已取消")
                    }
                    throw Exception("RFCOMM socket 连接失败")
                }
                Log.d("BtPlugin", "connect: socket 连接成功")
                // The streams come from the connected socket. They must be set before
                // startReadThread, which reads inputStream once when it starts.
                outputStream = socket?.outputStream
                inputStream = socket?.inputStream
                // A disconnect that came while the streams were set may have left them null.
                if (isConnectStale(generation)) {
                    throw Exception("连接已取消")
                }
                // Resets the once-per-session flag, so this new session can emit its own terminal
                // event.
                terminalEventEmitted = false
                startReadThread()
                mainHandler.post {
                    result.success(mapOf("status" to "connected"))
                    // After answering connected, an empty byte array is sent as the first data
                    // event of the session.
                    eventSink?.success(ByteArray(0))
                }
                Log.d("BtPlugin", "connect: 全部完成")
            } catch (e: Exception) {
                // A SecurityException is reported as BT_PERMISSION_DENIED. Every other failure,
                // including cancellation, is reported as CONNECT_FAILED.
                val code = if (e is SecurityException) "BT_PERMISSION_DENIED" else "CONNECT_FAILED"
                Log.e("BtPlugin", "connect: 失败($code) - ${e.message}", e)
                // A worker cancelled by a newer connect, disconnect or cleanup only answers its own
                // call: the socket, streams and data stream now belong to whoever cancelled it.
                if (isConnectStale(generation)) {
                    mainHandler.post { result.error(code, e.message ?: "unknown", null) }
                    return@Thread
                }
                // Rolls back whatever the worker created, such as a socket. Cleanup errors are
                // only logged.
                val outcome = disconnectSync(bestEffort = true)
                val cleanupError = outcome.socketError ?: outcome.auxiliaryError
                if (cleanupError != null) {
                    Log.e("BtPlugin", "connect失败后的best-effort清理未完成", cleanupError)
                }
                mainHandler.post {
                    result.error(code, e.message ?: "unknown", null)
                    // When the socket is closed, the session ends with error plus endOfStream, at
                    // most once. Otherwise only an error is sent and the stream stays open.
                    if (outcome.socketClosed) {
                        emitTerminalEvent(code, e.message ?: "unknown", endStream = true)
                    } else {
                        eventSink?.error(code, e.message ?: "unknown", null)
                    }
                }
            }
        }.start()
    }

    // 关闭 socket 及读线程 / 输入输出流。socket 关闭失败且仍处于连接状态时保留其余资源不动；
    // 辅助资源的关闭失败只记录首个异常。
    @Synchronized
    @Suppress("LongMethod")
    private fun disconnectSync(bestEffort: Boolean): TransportCleanupOutcome {
        // Synchronized on the plugin, so connect, disconnect, send, read termination and cleanup
        // never tear down at the same time.
        var socketError: Exception? = null
        var auxiliaryError: Exception? = null
        var socketClosed = true

        // A local copy makes close and the isConnected check act on the same socket even if the
        // field changes.
        val localSocket = this.socket
        if (localSocket != null) {
            try {
                localSocket.close()
                // close() 成功后才清除 socket 引用
                this.socket = null
            } catch (e: Exception) {
                socketError = e
                Log.e("BtPlugin", "${if (bestEffort) "best-effort" else "explicit"} disconnect关闭socket失败: ${e.message}", e)
                // close() 失败但 socket 已不再连接时，同样视为已关闭
                if (!localSocket.isConnected) {
                    this.socket = null
                } else {
                    socketClosed = false
                }
            }
        }

        // socket 仍处于连接状态时不再清理其余资源
        if (!socketClosed) {
            // Returns early with socketClosed false. The streams and read thread are left alone so
            // the still-connected session keeps working.
            return TransportCleanupOutcome(socketClosed = false, auxiliaryError = null, socketError = socketError)
        }

        // socket 已关闭，释放 readThread/inputStream/outputStream 这几个辅助资源
        val localReadThread = this.readThread
        if (localReadThread != null) {
            try {
                // Interrupting before closing inputStream means the read thread's exception from
                // the closed stream is seen as interrupted, not reported as READ_ERROR.
                localReadThread.interrupt()
            } catch (e: Exception) {
                Log.e("BtPlugin", "${if (bestEffort) "best-effort" else "explicit"} disconnect关闭readThread失败: ${e.message}", e)
                if (auxiliaryError == null) auxiliaryError = e
            }
            this.readThread = null
        }

        // Each auxiliary resource is closed in its own try block, so one failure does not stop the
        // others. Only the first error is kept.
        val localInputStream = this.inputStream
        if (localInputStream != null) {
            try {
                localInputStream.close()
            } catch (e: Exception) {
                Log.e("BtPlugin", "${if (bestEffort) "best-effort" else "explicit"} disconnect关闭inputStream失败: ${e.message}", e)
                if (auxiliaryError == null) auxiliaryError = e
            }
            this.inputStream = null
        }

        val localOutputStream = this.outputStream
        if (localOutputStream != null) {
            try {
                localOutputStream.close()
            } catch (e: Exception) {
                Log.e("BtPlugin", "${if (bestEffort) "best-effort" else "explicit"} disconnect关闭outputStream失败: ${e.message}", e)
                if (auxiliaryError == null) auxiliaryError = e
            }
            this.outputStream = null
        }

        return TransportCleanupOutcome(socketClosed = true, auxiliaryError = auxiliaryError, socketError = socketError)
    }

    /**
     * Invalidates in-flight connects, tears down the transport, then answers on the main thread.
     */
    private fun disconnect(result: MethodChannel.Result) {
        // 立即失效所有在飞的 connect 线程，让它们在下一个 isConnectStale 检查点自己收尾。
        connectGeneration++
        val outcome = disconnectSync(bestEffort = false)
        // On success the data stream ends with endOfStream, unless a terminal event was already
        // emitted for this session. On failure the session and stream stay as they are.
        mainHandler.post {
            if (!outcome.socketClosed) {
                result.error("DISCONNECT_FAILED", outcome.socketError?.message ?: "disconnect failed", null)
            } else {
                if (outcome.auxiliaryError != null) {
                    Log.e("BtPlugin", "socket已断开，但辅助资源清理存在异常", outcome.auxiliaryError)
                }
                result.success(null)
                emitEndOfStreamOnce()
            }
        }
    }

    /**
     * Writes synchronously on the thread that delivered the call. Missing data and a missing
     * stream both give NOT_CONNECTED.
     */
    private fun send(call: MethodCall, result: MethodChannel.Result) {
        val data = call.argument<ByteArray>("data")
        // A snapshot, so a concurrent disconnect clearing the field does not affect this write.
        val os = outputStream
        if (data == null || os == null) {
            result.error("NOT_CONNECTED", "Device not connected", null)
            return
        }
        try {
            os.write(data)
            os.flush()
            result.success(true)
        } catch (e: Exception) {
            // 发送失败时尽力清理所有传输资源并发出终止事件
            Log.e("BtPlugin", "send 失败，主动断连: ${e.message}")
            // A failed write tears down the whole transport, so a later send finds no stream.
            val outcome = disconnectSync(bestEffort = true)
            val cleanupError = outcome.socketError ?: outcome.auxiliaryError
            if (cleanupError != null) {
                Log.e("BtPlugin", "send失败后的best-effort清理未完成", cleanupError)
            }
            mainHandler.post {
                result.error("SEND_FAILED", e.message ?: "unknown", null)
                // endOfStream is sent only when the socket was actually closed. The error itself
                // is emitted only if no terminal event was sent this session.
                emitTerminalEvent("SEND_FAILED", "Send failed: ${e.message}", endStream = outcome.socketClosed)
            }
        }
    }

    /**
     * Reads in a loop until interrupted, end of stream, or a read error. Each chunk is posted to
     * the data sink on the main thread.
     */
    private fun startReadThread() {
        readThread = Thread {
            val buffer = ByteArray(4096)
            // inputStream is read once. If it is null, the thread ends without reading anything.
            val input = inputStream ?: return@Thread
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // Blocks until data arrives. -1 means the remote side closed the stream.
                    val length = input.read(buffer)
                    if (length == -1) {
                        handleReadTermination(
                            code = "DISCONNECTED",
                            message = "Bluetooth input reached EOF",
                            remoteEof = true
                        )
                        return@Thread
                    }
                    // The buffer is reused on the next read, so the chunk is copied. For example,
                    // a read of 17 bytes posts a new 17-byte array.
                    val chunk = buffer.copyOf(length)
                    mainHandler.post { eventSink?.success(chunk) }
                } catch (e: Exception) {
                    // When disconnectSync interrupted this thread before closing the stream, the
                    // exception is expected and no termination is reported.
                    if (!Thread.currentThread().isInterrupted) {
                        handleReadTermination(
                            code = "READ_ERROR",
                            message = e.message ?: "Bluetooth read failed",
                            remoteEof = false
                        )
                    }
                    return@Thread
                }
            }
        }.apply {
            // Daemon thread, so a blocked read does not keep the process alive.
            isDaemon = true
        }.also { it.start() }
    }

    /**
     * Called from the read thread. disconnectSync here also interrupts this same thread, which
     * then returns.
     */
    private fun handleReadTermination(code: String, message: String, remoteEof: Boolean) {
        val outcome = disconnectSync(bestEffort = true)
        val cleanupError = outcome.socketError ?: outcome.auxiliaryError
        if (cleanupError != null) {
            Log.e("BtPlugin", "$code 后清理存在异常", cleanupError)
        }
        mainHandler.post {
            // A remote EOF always ends the stream. A read error ends it only if the socket was
            // closed.
            emitTerminalEvent(
                code = code,
                message = message,
                endStream = remoteEof || outcome.socketClosed
            )
        }
    }

    /**
     * The check and the set happen together under the lock, so only the first terminal event after
     * connect reset the flag is delivered. Sink calls are made outside the lock.
     */
    private fun emitTerminalEvent(code: String, message: String, endStream: Boolean) {
        synchronized(this) {
            if (terminalEventEmitted) return
            terminalEventEmitted = true
        }
        eventSink?.error(code, message, null)
        if (endStream) {
            eventSink?.endOfStream()
        }
    }

    /**
     * Shares the flag with emitTerminalEvent, so a session gets either an error ending or a plain
     * endOfStream from disconnect, not both.
     */
    private fun emitEndOfStreamOnce() {
        synchronized(this) {
            if (terminalEventEmitted) return
            terminalEventEmitted = true
        }
        eventSink?.endOfStream()
    }

    /**
     * Exceptions from unregistering are ignored, and the field is cleared either way.
     */
    private fun unregisterBondReceiver() {
        try {
            bondReceiver?.let { context?.unregisterReceiver(it) }
        } catch (_: Exception) {}
        bondReceiver = null
        bondResult = null
    }

    /**
     * Incrementing the counter first makes in-flight connect workers abandon their work at their
     * next check, while the socket is being closed here.
     */
    private fun cleanup() {
        // 插件 detach 时，后台线程仍可能在 socket.connect() 上阻塞；这里 bump 一次
        // generation，让所有仍在跑的 connect 线程在下一个 isConnectStale 检查点自己退出。
        connectGeneration++
        unregisterBondReceiver()
        unregisterDiscoveryReceiver()
        // 清理结果只记录日志，不影响插件卸载流程。
        val outcome = disconnectSync(bestEffort = true)
        // Cleanup errors are logged only, so detaching always completes.
        val cleanupError = outcome.socketError ?: outcome.auxiliaryError
        if (cleanupError != null) {
            Log.e("BtPlugin", "plugin cleanup未完全关闭传输资源", cleanupError)
        }
    }

    /**
     * disconnectSync 的结果：
     *
     *   - socketClosed:    socket 是否已关闭（或已不再连接）。
     *   - auxiliaryError:  关闭 readThread / inputStream / outputStream 时的首个异常。
     *   - socketError:     关闭 socket 时的异常。
     */
    private data class TransportCleanupOutcome(
        val socketClosed: Boolean,
        val auxiliaryError: Exception?,
        val socketError: Exception?
    )
}
