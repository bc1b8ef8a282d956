/*
 * Hosts the Flutter app through an unmodified FlutterActivity with no added behavior.
 */
package com.gardadex.komik_kita

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
