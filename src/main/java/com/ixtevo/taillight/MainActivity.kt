/*
 * Starts the Flutter host after recording map privacy consent, then registers the classic
 * Bluetooth plugin on the engine.
 */
package com.ixtevo.taillight

import android.os.Bundle
import com.amap.api.maps.MapsInitializer
import com.ixtevo.taillight.bluetooth.ClassicBluetoothPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Consent is set before super.onCreate, so it precedes any map use started by the Flutter
        // UI.
        MapsInitializer.updatePrivacyShow(this, true, true)
        MapsInitializer.updatePrivacyAgree(this, true)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Added after super's default plugin registration, alongside those plugins.
        flutterEngine.plugins.add(ClassicBluetoothPlugin())
    }
}
