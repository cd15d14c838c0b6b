package com.lantazo.recorder

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.lantazo.recorder.recorder.ScreenCaptureCoordinator

/** Hosts the screen capture consent launcher, which must be registered before the activity starts. */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ScreenCaptureCoordinator.registerLauncher(this)
  }
}
