package com.lantazo.recorder.recorder

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap

/** Sends events to JavaScript through the React context that the module attached. */
object RecorderEvents {
  @Volatile
  private var reactContext: ReactApplicationContext? = null

  fun attach(context: ReactApplicationContext) {
    reactContext = context
  }

  /** Clears only when the given context is the one attached, as ScreenCaptureCoordinator does. */
  fun detach(context: ReactApplicationContext) {
    if (reactContext === context) {
      reactContext = null
    }
  }

  /** Nothing is sent while no context is attached. */
  fun emit(eventName: String, params: WritableMap) {
    reactContext?.emitDeviceEvent(eventName, params)
  }
}
