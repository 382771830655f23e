/*
 * Empty FlutterActivity subclass that hosts the Flutter app; widget taps launch it.
 */
package com.draretra.chineseai

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
