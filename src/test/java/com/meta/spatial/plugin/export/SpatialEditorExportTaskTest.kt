/*
 * Drives export and combineExportOutputs on temporary projects, using either a shell script as the
 * CLI or a RecordingExecutor placed into the task's cliExecutor. The tests cover the version check
 * that chooses between the current and the legacy command, the order of arguments, failure
 * messages that carry stderr, a CLI that fills stderr without hanging the build, the missing-CLI
 * error, and the naming of combined outputs.
 */
package com.meta.spatial.plugin.export

import com.meta.spatial.plugin.pluginProject
import com.meta.spatial.plugin.runTasks
import com.meta.spatial.plugin.write
import java.io.File
import java.util.Properties
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SpatialEditorExportTaskTest {
  @TempDir lateinit var dir: File

  /**
   * Reads version from version.properties on the task's classpath; the current command passes this
   * value after --spatial-sdk-version.
   */
  private val version =
      Properties()
          .apply { load(SpatialEditorExportTask::class.java.getResourceAsStream("/version.properties")) }["version"]

  /**
   * Registers one export item; the composition and object paths are set only when given, and every
   * path is resolved against the project directory.
   */
  private fun Project.addItem(
      project: String,
      output: String,
      composition: String? = null,
      editorObject: String? = null,
  ) {
    extensions.getByType(SpatialEditorExtension::class.java).exportItems.item {
      it.projectPath.set(file(project))
      it.outputPath.set(file(output))
      composition?.let { path -> it.compositionPath.set(file(path)) }
      editorObject?.let { path -> it.spatialEditorObjectPath.set(file(path)) }
    }
  }

  /** Answers version with versionExit and export with exportExit, recording every command. */
  private class RecordingExecutor(val versionExit: Int, val exportExit: Int = 0) : ICLIExecutor {
    val commands = mutableListOf<List<String>>()

    override fun execute(cli: File, commandList: List<String>): CliResult {
      commands.add(commandList)
      // Index 0 is the CLI path, so commandList[1] is the subcommand; a nonzero exit from version
      // makes the task use the legacy command in the tests below.
      return if (commandList[1] == "version") CliResult(versionExit, "")
      else CliResult(exportExit, "project is broken\n")
    }
  }

  private fun projectWithRecorder(executor: RecordingExecutor): Project {
    // The cli file only needs to exist, since the recorder answers every command in its place.
    dir.write("cli", "")
    return pluginProject(dir).also {
      it.extensions.getByType(SpatialEditorExtension::class.java).cliPath.set("cli")
      (it.tasks.getByName("export") as SpatialEditorExportTask).cliExecutor = executor
    }
  }

  @Test
  fun `export runs the CLI for each item and combineExportOutputs gathers the outputs`() {
    // The script exits 0 for version; otherwise it copies argument 5 into argument 7. In the
    // current command these are export, --spatial-sdk-version, version, -p, the project path, -o
    // and the output path, so $5 is the project file and $7 is the output folder.
    val cli = dir.write("cli.sh", "#!/bin/sh\n[ \"$1\" = version ] && exit 0\nmkdir -p \"$7\" && cp \"$5\" \"$7\"/\n")
    cli.setExecutable(true)
    dir.write("one/One.metaspatial", "one")
    dir.write("two/Two.metaspatial", "two")
    val project = pluginProject(dir)
    project.extensions.getByType(SpatialEditorExtension::class.java).cliPath.set("cli.sh")
    project.addItem("one/One.metaspatial", "out/one/scenes")
    project.addItem("two/Two.metaspatial", "out/two/scenes")

    project.runTasks("export", "combineExportOutputs")

    assertEquals("one", dir.resolve("out/one/scenes/One.metaspatial").readText())
    assertEquals("two", dir.resolve("out/two/scenes/Two.metaspatial").readText())
    val combined = dir.resolve("build/spatial/export")
    assertEquals("one", combined.resolve("scenes/One.metaspatial").readText())
    // Both outputs end in scenes, so in the combined folder the second one is renamed scenes_1.
    assertEquals("two", combined.resolve("scenes_1/Two.metaspatial").readText())
  }

  @Test
  fun `a current CLI gets the SDK version and a composition wins over an object`() {
    val executor = RecordingExecutor(versionExit = 0)
    val project = projectWithRecorder(executor)
    project.addItem("p/P.metaspatial", "out", composition = "p/c.glxf", editorObject = "p/o.obj")

    project.runTasks("export")

    val cli = dir.resolve("cli").absolutePath
    // The version check comes first; with both a composition and an object set, only -c is passed.
    assertEquals(
        listOf(
            listOf(cli, "version"),
            listOf(
                cli, "export", "--spatial-sdk-version", version, "-p",
                dir.resolve("p/P.metaspatial").absolutePath, "-o", dir.resolve("out").absolutePath,
                "-c", dir.resolve("p/c.glxf").absolutePath)),
        executor.commands)
  }

  @Test
  fun `a legacy CLI gets the old command with the object path under its own flag`() {
    val executor = RecordingExecutor(versionExit = 1)
    val project = projectWithRecorder(executor)
    project.addItem("p/P.metaspatial", "out", editorObject = "p/o.obj")

    project.runTasks("export")

    // The legacy command has no version flag and passes the object path under -s.
    assertEquals(
        listOf(
            dir.resolve("cli").absolutePath, "export", "-p",
            dir.resolve("p/P.metaspatial").absolutePath, "-o", dir.resolve("out").absolutePath,
            "-s", dir.resolve("p/o.obj").absolutePath),
        executor.commands[1])
  }

  @Test
  fun `a failed export throws with the CLI's stderr and stops the later items`() {
    val executor = RecordingExecutor(versionExit = 0, exportExit = 3)
    val project = projectWithRecorder(executor)
    project.addItem("p/P.metaspatial", "out")
    project.addItem("q/Q.metaspatial", "out2")

    val error = assertThrows<GradleException> { project.runTasks("export") }

    assertTrue(error.message!!.contains("project is broken"), error.message)
    // Two commands means the version check and the first export; the second item never runs.
    assertEquals(2, executor.commands.size)
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  fun `a CLI writing much to stderr before stdout fails with it and does not hang`() {
    // The script writes 300000 bytes to stderr before any stdout. If stderr is not drained while
    // the process runs, the script blocks on a full pipe and the 60-second timeout fails the test.
    val cli =
        dir.write(
            "cli.sh",
            "#!/bin/sh\n[ \"$1\" = version ] && exit 0\n" +
                "head -c 300000 /dev/zero | tr '\\0' e >&2\necho exported\nexit 1\n")
    cli.setExecutable(true)
    val project = pluginProject(dir)
    project.extensions.getByType(SpatialEditorExtension::class.java).cliPath.set("cli.sh")
    project.addItem("p/P.metaspatial", "out")

    val error = assertThrows<GradleException> { project.runTasks("export") }

    // The message ends with all of stderr, not a shortened part of it.
    assertTrue(error.message!!.endsWith("e".repeat(300000) + "\n"))
  }

  @Test
  fun `a missing CLI fails only when there are items`() {
    val project = pluginProject(dir)
    // With no items, export succeeds even though no CLI exists.
    project.runTasks("export")

    project.addItem("p/P.metaspatial", "out")
    val error = assertThrows<RuntimeException> { project.runTasks("export") }
    assertTrue(error.message!!.startsWith("Meta Spatial Editor CLI not found."), error.message)
    assertTrue(error.message!!.contains("can be downloaded from https://"), error.message)
  }

  @Test
  fun `combined outputs skip missing dirs and number repeated names`() {
    listOf("a", "b", "c").forEach { dir.write("$it/assets/$it.txt", it) }
    val project = pluginProject(dir)
    listOf("a", "missing", "b", "c").forEach { project.addItem("p", "$it/assets") }

    project.runTasks("combineExportOutputs")

    val combined = dir.resolve("build/spatial/export")
    // The missing output is skipped; a, b and c all end in assets, so in item order they become
    // assets, assets_1 and assets_2, and c lands in assets_2.
    assertEquals(listOf("assets", "assets_1", "assets_2"), combined.list()!!.sorted())
    assertEquals("c", combined.resolve("assets_2/c.txt").readText())
  }
}
