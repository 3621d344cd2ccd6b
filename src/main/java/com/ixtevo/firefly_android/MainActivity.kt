/*
 * Hosts the Flutter UI using FlutterActivity's default behaviour unchanged.
 */
package com.ixtevo.firefly_android

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
}
