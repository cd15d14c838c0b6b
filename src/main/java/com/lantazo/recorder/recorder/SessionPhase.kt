package com.lantazo.recorder.recorder

/**
 * Lifecycle stages of a recording session, declared in order.
 */
enum class SessionPhase {
  IDLE,
  PREPARED,
  RECORDING,
  STOPPED,
}
