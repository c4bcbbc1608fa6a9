package com.meta.spatial.plugin.hotreload

import com.meta.spatial.plugin.SpatialPlugin
import com.meta.spatial.plugin.export.SpatialEditorExportTask
import com.meta.spatial.plugin.shaders.ShaderCompilation
import com.meta.spatial.plugin.shaders.ShaderCompilationTask
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.util.Collections
import java.util.Timer
import kotlin.concurrent.schedule
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Gradle task for hot reloading assets onto a headset.
 * Starts the app, then watches the assets, Spatial Editor project and shader directories for
 * changes and pushes changed files to the headset.
 */
abstract class HotReloadTask : DefaultTask() {
  @get:Input abstract val appPackage: Property<String>

  @get:Input abstract val appMainActivity: Property<String>

  @get:InputDirectory abstract val assetsDir: DirectoryProperty

  @get:Input abstract val enableShaderCompilation: Property<Boolean>

  private val adbPushBatchDelayMs = 200L

  @TaskAction
  fun taskAction() {
    // All three inputs must be set before anything is started on the device.
    if (!appPackage.isPresent) {
      throw RuntimeException("Please provide your appPackage for hot reloading")
    } else if (!assetsDir.isPresent) {
      throw RuntimeException("Please provide your assetsDir for hot reloading")
    } else if (!appMainActivity.isPresent) {
      throw RuntimeException("Please provide your appMainActivity for hot reloading")
    }
    val spatialPlugin = project.plugins.getPlugin(SpatialPlugin::class.java)
    spatialPlugin.sendTelemetryData("hotReloadTaskExecuted")

    val shaderCompilationTask =
        project.tasks.withType(ShaderCompilationTask::class.java).firstOrNull()

    // Shaders are compiled only when enabled and a ShaderCompilationTask exists; otherwise no
    // shader directories are watched.
    val shouldCompileShaders = (enableShaderCompilation.get() && shaderCompilationTask != null)

    // Spatial Editor export task, if the project has one
    val cosmoExportTask = project.tasks.findByName("export") as? SpatialEditorExportTask
    val spatialEditorProjectDirectories =
        cosmoExportTask?.exportItems?.get()?.map { it.projectPath.get().asFile.toPath().parent }
            ?.toSet()
    println("Watching Spatial Editor projects: $spatialEditorProjectDirectories")

    executeCommand(
        listOf("adb", "shell", "am", "start", "-n", "${appPackage.get()}/${appMainActivity.get()}")
    )

    // A relative assetsDir is resolved against the project directory; an absolute one is used as
    // is.
    val inputAssetsDirectory: File = project.projectDir.resolve(assetsDir.get().asFile)
    println("Watching assets directory: $inputAssetsDirectory")
    val watchService: WatchService = FileSystems.getDefault().newWatchService()

    val outputAssetsDirectory: Path =
        Paths.get("/storage/emulated/0/Android/data/${appPackage.get()}/files/app_assets/")
    // Only watch assets for modifications
    inputAssetsDirectory
        .toPath()
        .register(watchService, StandardWatchEventKinds.ENTRY_MODIFY)

    // Watch spatial editor project directories
    spatialEditorProjectDirectories?.forEach {
      it.register(
          watchService,
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_MODIFY)
      addWatcherToSubDirectories(
          it,
          watchService,
          arrayOf(
              StandardWatchEventKinds.ENTRY_CREATE,
              StandardWatchEventKinds.ENTRY_MODIFY,
          ),
      )
    }

    addWatcherToSubDirectories(
        inputAssetsDirectory.toPath(),
        watchService,
        arrayOf(StandardWatchEventKinds.ENTRY_MODIFY))

    var previousShaderSnapshot: DirectorySnapshot? = null

    // Determine shader source directories
    val shaderSourceDirectories: List<Path> =
        if (shouldCompileShaders) {
          shaderCompilationTask?.shaderSourceDirectories?.get()?.map { it.asFile.toPath() }
              ?: emptyList()
        } else {
          emptyList()
        }

    // Compile the current shaders once so later changes can be diffed against them
    if (shaderSourceDirectories.isNotEmpty()) {
      println("Compiling and indexing current shaders")
      val outputDir = getNewTempDir()
      shaderCompilationTask?.let {
        ShaderCompilation.compileAllShaders(
            it.ndkDirectory.get().asFile,
            it.aetherIncludesDirectories.get(),
            it.shaderSourceDirectories.get(),
            outputDir,
            logger,
        )
      }
      // getNewTempDir always returns the task's one temporary directory, so this snapshot and
      // every later compile output share a path; the snapshot must be taken before the next
      // getNewTempDir call empties it.
      previousShaderSnapshot = DirectorySnapshot(outputDir)
    }

    // Watch shader source directories
    shaderSourceDirectories.forEach {
      addWatcherToSubDirectories(
          it,
          watchService,
          arrayOf(
              StandardWatchEventKinds.ENTRY_CREATE,
              StandardWatchEventKinds.ENTRY_MODIFY,
          ),
      )
    }

    var timer: Timer? = null

    // We should probably improve this to use a Queue instead of a Set.
    val pushCommandList = Collections.synchronizedSet(mutableSetOf<List<String>>())
    val mkdirCommandList = Collections.synchronizedSet(mutableSetOf<List<String>>())

    // Runs the queued mkdir and push commands, then tells the app that the push is complete
    val sendPushCommands = {
      synchronized(mkdirCommandList) {
        mkdirCommandList.forEach { executeCommand(it) }
        mkdirCommandList.clear()
      }
      synchronized(pushCommandList) {
        pushCommandList.forEach { executeCommand(it) }
        pushCommandList.clear()
      }
      executeCommand(
          listOf(
              "adb",
              "shell",
              "am",
              "broadcast",
              "-a",
              "com.meta.spatial.debugtools.HOT_RELOAD_PUSH_COMPLETE",
          ),
      )
    }

    // Queues the adb commands needed to copy one file to the device
    fun addAdbPushCommands(clientFilePath: Path, fullDevicePath: Path) {
      // The lock is held while adding because the timer thread may be iterating and clearing these
      // sets in sendPushCommands.
      synchronized(mkdirCommandList) {
        // The device path is quoted so that spaces in it survive the adb shell
        val cmdDevicePath =
            if (File.separator == "\\") {
              // \ are a problem for "adb mkdir"
              fullDevicePath.parent.toString().replace('\\', '/')
            } else {
              fullDevicePath.parent.toString()
            }
        // Only the parent directory is created; for a file at app_assets/a/b.glb this queues mkdir
        // -p on app_assets/a.
        mkdirCommandList.add(listOf("adb", "shell", "mkdir", "-p", "\"$cmdDevicePath\""))
      }
      synchronized(pushCommandList) {
        // Our Unix device wants '/' not '\'
        pushCommandList.add(
            listOf("adb", "push", clientFilePath.toString(), fullDevicePath.toString().replace('\\', '/')),
        )
      }
    }

    while (true) {
      println("Waiting for file changes...")
      val watchKey = watchService.take()
      val actualPath = watchKey.watchable() as Path
      // Order matters: a path under both a Spatial Editor project and a shader or asset directory
      // is handled only as a project change.
      if (spatialEditorProjectDirectories?.any { actualPath.startsWith(it) } == true) {
        // If the file change is in a spatial editor project directory, run the export task
        println("Detected Change in Spatial Editor Project, running export")
        cosmoExportTask?.taskAction()
        // Polling after the export drains events the export itself wrote into the watched project,
        // so the export does not trigger itself again on the next take.
        watchKey.pollEvents() // This clears out stale events that happen after the export task
        // finishes
      } else if (shaderSourceDirectories.any { actualPath.startsWith(it) }) {
        // If the file change is in a shader source directory, compile shaders
        println("Shader file changed in shader sources. Recompiling shaders.")

        // Register new directories if any event is a directory creation
        watchKey.pollEvents().forEach { event ->
          // An overflow event names no path, so there is no directory to register.
          if (event.kind() == StandardWatchEventKinds.OVERFLOW) return@forEach
          val context = event.context() as Path
          val createdPath = actualPath.resolve(context)
          if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(createdPath)) {
            createdPath.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
            )
          }
        }

        // Clearing the same directory the previous snapshot was taken from is fine because the
        // snapshot is compared by its recorded state, and the new output is diffed against it
        // below.
        val outputDir = getNewTempDir()
        var success = false
        if (shaderCompilationTask != null) {
          try {
            ShaderCompilation.compileAllShaders(
                shaderCompilationTask.ndkDirectory.get().asFile,
                shaderCompilationTask.aetherIncludesDirectories.get(),
                shaderCompilationTask.shaderSourceDirectories.get(),
                outputDir,
                logger,
            )
            success = true
          } catch (e: RuntimeException) {
            success = false
          }
        } else {
          success = false
        }
        // A failed compilation pushes nothing; watching goes on
        if (success) {
          // Create a new snapshot after compiling shaders
          val newShaderSnapshot = DirectorySnapshot(outputDir)
          // With no previous snapshot there is nothing to compare against, so nothing is pushed;
          // the new snapshot still becomes the baseline for the next change.
          val changedFiles = previousShaderSnapshot?.let { newShaderSnapshot.diff(it) } ?: emptyList()
          previousShaderSnapshot = newShaderSnapshot

          if (changedFiles.isEmpty()) {
            println("No changes in shaders. Skipping update.")
          } else {
            for (filePath in changedFiles) {
              val path = File(filePath).toPath()
              // Compiled shaders keep their path relative to the output directory, so they land at
              // the same relative path under app_assets.
              val deviceSubDir = outputDir.toPath().relativize(path)
              val fullDevicePath = outputAssetsDirectory.resolve(deviceSubDir)

              addAdbPushCommands(path, fullDevicePath)
            }

            // Shader pushes run at once on this thread, so any pending asset batch is cancelled
            // and its queued commands are flushed together with the shader files in the same call.
            timer?.cancel()
            sendPushCommands()
          }
        }
      } else {
        // Changes in the assets directory
        watchKey.pollEvents().forEach { event ->
          // An overflow event names no path; the files it stands for are not pushed.
          if (event.kind() == StandardWatchEventKinds.OVERFLOW) return@forEach
          val context = event.context() as Path

          // Register new directories if any event is a directory creation
          val createdPath = actualPath.resolve(context)
          // Only directories created under the assets tree are registered here; the initial assets
          // registrations only ask for modify events, so creations are seen only from directories
          // added this way.
          if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(createdPath)) {
            createdPath.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
            )
          }

          println("Change in file $context")
          val filePath = actualPath.resolve(context)
          // The device layout mirrors the assets tree: assets/models/x.glb goes to
          // app_assets/models/x.glb.
          val deviceSubDir = inputAssetsDirectory.toPath().relativize(filePath)
          val fullDevicePath = outputAssetsDirectory.resolve(deviceSubDir)

          addAdbPushCommands(filePath, fullDevicePath)
        }

        // Send the event to the device
        timer?.cancel()
        // A fresh Timer is created per batch because a cancelled Timer cannot schedule again; each
        // new change restarts the 200 ms wait, so a burst of saves gives one push.
        timer = Timer()
        // Wait briefly so that changes arriving close together are pushed in one batch
        timer.schedule(adbPushBatchDelayMs) { sendPushCommands() }
      }

      // A key that is not reset stops delivering events; reset fails when its directory is no
      // longer accessible, which ends the task.
      val valid = watchKey.reset()
      if (!valid) {
        throw RuntimeException("WatchKey failed to reset")
      }
    }
  }

  /** Executes a command in the terminal and waits for it to finish. */
  fun executeCommand(command: List<String>) {
    println(command.joinToString(" "))
    val process = ProcessBuilder(command).start()
    // Stdout is read fully before stderr; a command writing a lot to stderr could fill that pipe
    // while stdout is still being drained.
    val output = process.inputStream.bufferedReader().use { it.readText() }
    val error = process.errorStream.bufferedReader().use { it.readText() }

    val exitCode = process.waitFor()
    println(output)
    if (exitCode != 0) {
      // Any failing command, including one run from the timer thread, throws; on the watch thread
      // this ends the task.
      throw RuntimeException("Command execution failed with exit code $exitCode and error: $error")
    }
  }

  private fun addWatcherToSubDirectories(
      directory: Path,
      watcher: WatchService,
      kinds: Array<WatchEvent.Kind<Path>>
  ) {
    Files.walkFileTree(
        directory,
        object : SimpleFileVisitor<Path>() {
          override fun preVisitDirectory(
              subPath: Path,
              attrs: BasicFileAttributes
          ): FileVisitResult {
            // Each directory needs its own registration because a WatchService only reports direct
            // children of a registered directory.
            subPath.register(watcher, kinds)
            return FileVisitResult.CONTINUE
          }
        })
  }

  private fun getNewTempDir(): File {
    // Delete contents of any previous temporary directory
    temporaryDir.listFiles()?.forEach { file ->
      if (file.isDirectory) {
        file.deleteRecursively()
      } else {
        file.delete()
      }
    }
    return temporaryDir
  }
}
