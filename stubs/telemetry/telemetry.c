/*
 * Stand-in for the plugin's native telemetry library, which is not in this repo: the three JNI
 * functions of com.meta.spatial.plugin.telemetry.LogEvent, each appending its call and arguments
 * to $TELEMETRY_LOG (default /tmp/spatial-telemetry.log). Build it with:
 *   gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *     -o stubs/telemetry/libspatial_plugin_telemetry.so stubs/telemetry/telemetry.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void log_line(const char *call, JNIEnv *env, jstring *args, int count) {
  const char *path = getenv("TELEMETRY_LOG");
  FILE *log = fopen(path ? path : "/tmp/spatial-telemetry.log", "a");
  if (log == NULL) return;
  fputs(call, log);
  for (int i = 0; i < count; i++) {
    const char *text = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : NULL;
    fprintf(log, " %s", text ? text : "null");
    if (text) (*env)->ReleaseStringUTFChars(env, args[i], text);
  }
  fputc('\n', log);
  fclose(log);
}

JNIEXPORT void JNICALL
Java_com_meta_spatial_plugin_telemetry_LogEvent_startGradlePluginLoggerSessionJNI(JNIEnv *env, jobject self) {
  log_line("startSession", env, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_meta_spatial_plugin_telemetry_LogEvent_logGradlePluginEventJNI(
    JNIEnv *env, jobject self, jstring phase, jstring event, jstring value, jstring executer) {
  jstring args[] = {phase, event, value, executer};
  log_line("logEvent", env, args, 4);
}

JNIEXPORT void JNICALL
Java_com_meta_spatial_plugin_telemetry_LogEvent_closeGradlePluginLoggerSessionJNI(JNIEnv *env, jobject self) {
  log_line("closeSession", env, NULL, 0);
}
