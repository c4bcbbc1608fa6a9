package com.meta.spatial.plugin.telemetry

import org.gradle.api.logging.Logger

/** Sends plugin events through the native logger that LogEvent binds to. */
object Telemetry {
  const val LIBRARY_NAME = "spatial_plugin_telemetry"

  // Null when the native library can't be loaded; telemetry is then skipped.
  private val logEvent: LogEvent? by lazy {
    try {
      System.loadLibrary(LIBRARY_NAME)
      LogEvent()
    } catch (e: UnsatisfiedLinkError) {
      null
    }
  }

  /** Opens a logger session, logs the event in it and closes it. */
  fun send(event: String, logger: Logger) {
    val log = logEvent
    if (log == null) {
      logger.info("Telemetry library $LIBRARY_NAME not found, $event not sent")
      return
    }
    // A session must be open before the event is logged, and it is closed after every event.
    log.startGradlePluginLoggerSessionJNI()
    log.logGradlePluginEventJNI("execution", event, "", "gradle")
    log.closeGradlePluginLoggerSessionJNI()
  }
}
