/*
 * Runs runHotReload in a background thread on a temporary project, while an adb script placed
 * first on PATH logs each call to adb.log and copies pushed files under a device folder.
 * watchUntil keeps changing files until the expected adb call shows up, then interrupts the task.
 * The tests check the order of an asset push, that a shader change pushes only the compiled files
 * of changed and new shaders, the message for each missing setting, and DirectorySnapshot.diff.
 */
package com.meta.spatial.plugin.hotreload

import com.meta.spatial.plugin.pluginProject
import com.meta.spatial.plugin.runTasks
import com.meta.spatial.plugin.shaders.ShaderExtension
import com.meta.spatial.plugin.write
import java.io.File
import kotlin.concurrent.thread
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Runs with stubs/adb first on PATH, logging to ADB_STAND_IN_DIR (pom.xml). */
class HotReloadTaskTest {
  @TempDir lateinit var dir: File

  /**
   * File(null) throws, so the class fails to construct when the environment variable is unset.
   */
  private val adbDir = File(System.getenv("ADB_STAND_IN_DIR"))
  private val appAssets = "/storage/emulated/0/Android/data/com.app/files/app_assets"

  /**
   * With no log file yet there have been no calls.
   */
  private fun adbCalls() =
      adbDir.resolve("adb.log").takeIf { it.exists() }?.readLines() ?: emptyList()

  private fun project(): Project =
      pluginProject(dir).also {
        val hotReload = it.extensions.getByType(HotReloadExtension::class.java)
        hotReload.appPackage.set("com.app")
        hotReload.appMainActivity.set(".Main")
        hotReload.assetsDir.set(dir.resolve("assets"))
      }

  /**
   * Runs runHotReload in a thread and makes the change every half second until adb has been asked
   * for the expected call, then interrupts the task.
   */
  private fun watchUntil(project: Project, expected: String, change: (Int) -> Unit): List<String> {
    // Clears the log and device copies from any earlier run, so each watch starts empty.
    adbDir.deleteRecursively()
    // runCatching swallows the failure or interruption, so the thread ends without throwing.
    val task = thread { runCatching { project.runTasks("runHotReload") } }
    try {
      // At most 60 rounds of 500 ms, about 30 seconds in total.
      for (i in 0 until 60) {
        Thread.sleep(500)
        if (adbCalls().any { it.contains(expected) }) break
        // Changes wait for the first adb call, which the first test expects to be the activity
        // start; change receives the round number.
        if (adbCalls().isNotEmpty()) change(i)
      }
    } finally {
      // The interrupt asks the task to stop, and join waits up to 5 seconds so that the log is
      // complete before it is read.
      task.interrupt()
      task.join(5000)
    }
    return adbCalls()
  }

  @Test
  fun `a changed asset is pushed to the device and announced`() {
    dir.write("assets/models/lamp.txt", "v0")

    val calls =
        watchUntil(project(), "HOT_RELOAD_PUSH_COMPLETE") {
          dir.write("assets/models/lamp.txt", "v${it + 1}")
        }

    assertEquals("adb shell am start -n com.app/.Main", calls.first())
    val lamp = dir.resolve("assets/models/lamp.txt")
    val push = calls.indexOf("adb push $lamp $appAssets/models/lamp.txt")
    assertTrue(push > 0, calls.toString())
    // The mkdir for the parent folder comes just before the push, and the broadcast just after it.
    assertEquals("adb shell mkdir -p \"$appAssets/models\"", calls[push - 1])
    assertEquals(
        "adb shell am broadcast -a com.meta.spatial.debugtools.HOT_RELOAD_PUSH_COMPLETE",
        calls[push + 1])
    // The pushed content starts with v; which version arrived depends on timing.
    assertTrue(adbDir.resolve("device$appAssets/models/lamp.txt").readText().startsWith("v"))
  }

  @Test
  fun `a shader change pushes only the changed and new SPIR-V files`() {
    val shader =
        "#version 450\nlayout(location = 0) out vec4 color;\nvoid main() { color = vec4(%s); }\n"
    dir.write("assets/a.txt", "a")
    dir.write("shaders/a.frag", shader.format("1.0"))
    dir.write("shaders/b.frag", shader.format("0.0"))
    val project = project()
    project.extensions.getByType(ShaderExtension::class.java).sources.add(
        project.layout.projectDirectory.dir("shaders"))

    val calls =
        watchUntil(project, "HOT_RELOAD_PUSH_COMPLETE") {
          // In round 0, b.frag is written as 0.0, the same as before; later rounds write 0.1, 0.2
          // and so on, which change it. c.frag is new from the first round.
          dir.write("shaders/b.frag", shader.format("0.$it"))
          dir.write("shaders/new/c.frag", shader.format("0.5"))
        }

    val pushed = calls.filter { it.startsWith("adb push") }.map { it.substringAfterLast("app_assets/") }
    // Each shader gives four SPIR-V files. a.frag never changes, so none of its files are pushed;
    // distinct removes repeat pushes from later rounds.
    assertEquals(
        listOf("b.frag", "new/c.frag").flatMap { name ->
          listOf(".mv.spv", ".spv", ".tangent.mv.spv", ".tangent.spv").map { name + it }
        },
        pushed.distinct().sorted())
  }

  @Test
  fun `each missing setting fails with its message`() {
    val project = pluginProject(dir)
    val hotReload = project.extensions.getByType(HotReloadExtension::class.java)
    val messages = mutableListOf<String?>()
    // Each setting is added only after the run that fails without it, so the runs report
    // appPackage, then assetsDir, then appMainActivity in turn.
    listOf(
            { hotReload.appPackage.set("com.app") },
            { hotReload.assetsDir.set(dir) },
            { hotReload.appMainActivity.set(".Main") })
        .forEach { setting ->
          messages.add(assertThrows<RuntimeException> { project.runTasks("runHotReload") }.message)
          setting()
        }
    assertEquals(
        listOf("appPackage", "assetsDir", "appMainActivity").map {
          "Please provide your $it for hot reloading"
        },
        messages)
  }

  @Test
  fun `a snapshot diff lists new and changed files only`() {
    listOf("kept", "changed", "deleted").forEach { dir.write(it, it) }
    val old = DirectorySnapshot(dir)
    dir.write("changed", "changed again")
    dir.write("new", "new")
    dir.resolve("deleted").delete()

    // deleted is absent from the diff, which holds only the absolute paths of new and changed
    // files.
    assertEquals(
        listOf("changed", "new").map { dir.resolve(it).absolutePath },
        DirectorySnapshot(dir).diff(old).sorted())
  }
}
