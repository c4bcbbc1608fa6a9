package com.meta.spatial.plugin.telemetry;

/**
 * LogEvent is a system for communicating with the native logging code.
 * It is used to start, end, and log events from the Gradle plugin
 * within a logger session.
 */
class LogEvent {

  /**
   * Opens the native logger session; call before logging events and pair with the close call.
   */
  native void startGradlePluginLoggerSessionJNI();

  /**
   * Logs one event within the session opened by the start call.
   */
  native void logGradlePluginEventJNI(String phase, String event, String value, String executer);

  native void closeGradlePluginLoggerSessionJNI();
}
