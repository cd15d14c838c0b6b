// Stand-in for React Native's bridge (com.facebook.react:react-android), whose maps and runtime
// are native code that cannot load on the JVM: only the members this project calls, with React
// Native's own names and signatures. Maps and arrays hold what is put in them; no JavaScript runs,
// so emitDeviceEvent reaches whatever host overrides it.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface WritableArray

interface WritableMap {
  fun putString(key: String, value: String?)
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putArray(key: String, value: WritableArray?)
  fun toHashMap(): HashMap<String, Any?>
}

class JavaOnlyArray : ArrayList<Any?>(), WritableArray

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putArray(key: String, value: WritableArray?) { values[key] = value }
  override fun toHashMap() = HashMap(values)
  override fun toString() = values.toString()
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

open class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext) {
  var currentActivity: Activity? = null
    private set

  /** React Native calls this when its host activity resumes. */
  open fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  /** Sends an event to JavaScript's DeviceEventEmitter; no JavaScript runs here. */
  open fun emitDeviceEvent(eventName: String, data: Any?) {}
}

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}
