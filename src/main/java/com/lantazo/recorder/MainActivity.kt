package com.lantazo.recorder

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.lantazo.recorder.recorder.ScreenCaptureCoordinator

/** Hosts the screen capture consent launcher, registered as the activity is created. */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ScreenCaptureCoordinator.registerLauncher(this)
  }
}
