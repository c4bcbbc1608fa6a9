/*
 * Registers three build-script extensions and the plugin's tasks on an app project, wiring task
 * inputs to extension properties through providers so that values the build script sets after
 * apply are still seen when the tasks run. Export items go from spatialEditor into export, and the
 * same output list feeds combineExportOutputs. The path of findSpatialLibrary's AAR feeds
 * extractShaders, whose include directory feeds compileShaders. hotReload settings feed
 * runHotReload, which runs only when enabled. The project is kept in a field for
 * sendTelemetryData, so apply must run before that method is called.
 */
package com.meta.spatial.plugin

import com.meta.spatial.plugin.components.GenerateComponentsTask
import com.meta.spatial.plugin.export.SpatialEditorExportOutputTask
import com.meta.spatial.plugin.export.SpatialEditorExportTask
import com.meta.spatial.plugin.export.SpatialEditorExtension
import com.meta.spatial.plugin.exportcomponentxmls.ExportComponentXmlsTask
import com.meta.spatial.plugin.hotreload.HotReloadExtension
import com.meta.spatial.plugin.hotreload.HotReloadTask
import com.meta.spatial.plugin.schematizedcomponents.GenerateSchematizedComponentsTask
import com.meta.spatial.plugin.shaders.FindLibraryTask
import com.meta.spatial.plugin.shaders.ShaderCompilationTask
import com.meta.spatial.plugin.shaders.ShaderExtension
import com.meta.spatial.plugin.shaders.ShadersExtractTask
import com.meta.spatial.plugin.telemetry.Telemetry
import org.gradle.api.Plugin
import org.gradle.api.Project

/** Adds the Spatial SDK extensions and tasks to an app project. */
class SpatialPlugin : Plugin<Project> {
  /**
   * Set in apply; reading it before then throws UninitializedPropertyAccessException.
   */
  private lateinit var project: Project

  override fun apply(project: Project) {
    this.project = project
    val layout = project.layout
    val spatialEditor =
        project.extensions.create("spatialEditor", SpatialEditorExtension::class.java, project.objects)
    val hotReload =
        project.extensions.create("hotReload", HotReloadExtension::class.java, project.objects)
    val shaders = project.extensions.create("shaders", ShaderExtension::class.java, project.objects)

    // Items are read when the tasks ask for them, after the build script has added them.
    val exportItems = project.provider { spatialEditor.exportItems.items }
    // Maps each item to its outputPath value when resolved; this one provider feeds both export's
    // outputs and combineExportOutputs' inputs, so the two lists stay in step.
    val exportOutputs = exportItems.map { items -> items.map { it.outputPath.get() } }

    val export =
        project.tasks.register("export", SpatialEditorExportTask::class.java) { task ->
          task.exportItems.set(exportItems)
          task.outputDirectories.set(exportOutputs)
          // A cliPath from the build script wins over the task's default location.
          val defaultCLI = task.getCLI
          task.getCLI = { spatialEditor.cliPath.orNull?.let { project.file(it) } ?: defaultCLI() }
        }
    project.tasks.register("combineExportOutputs", SpatialEditorExportOutputTask::class.java) {
      it.inputDirectories.set(exportOutputs)
      it.outputDirectory.set(layout.buildDirectory.dir("spatial/export"))
      // The dependency makes export finish before its output directories are gathered.
      it.dependsOn(export)
    }

    project.tasks.register("generateComponents", GenerateComponentsTask::class.java) {
      it.outputDirectory.set(spatialEditor.componentGeneration.outputPath)
      it.customComponentsPath.set(spatialEditor.componentGeneration.customComponentsPath)
    }
    project.tasks.register("exportComponentXmls", ExportComponentXmlsTask::class.java)
    project.tasks.register(
        "generateSchematizedComponents", GenerateSchematizedComponentsTask::class.java) {
          it.srcOutputDirectory.set(layout.buildDirectory.dir("generated/schematized/src"))
          it.resOutputDirectory.set(layout.buildDirectory.dir("generated/schematized/res"))
        }

    val findLibrary =
        project.tasks.register("findSpatialLibrary", FindLibraryTask::class.java) {
          // The file is resolved with get() while the task is configured, so output is a fixed
          // path under the build directory.
          it.output = layout.buildDirectory.file("spatial/shaders.aar").get()
        }
    val extractShaders =
        project.tasks.register("extractShaders", ShadersExtractTask::class.java) {
          // Mapping the task provider means findSpatialLibrary is only realized when the input is
          // read, and dependsOn makes it run first so the AAR exists when extraction reads it.
          it.inputFile = findLibrary.map { library -> library.output }
          it.dependsOn(findLibrary)
        }
    project.tasks.register("compileShaders", ShaderCompilationTask::class.java) {
      // Reads ANDROID_NDK_HOME lazily as a directory relative to the project directory; when the
      // variable is unset, the provider has no value.
      it.ndkDirectory.set(
          layout.projectDirectory.dir(project.providers.environmentVariable("ANDROID_NDK_HOME")))
      // Appends one provider, the include directory that extractShaders exposes, instead of
      // replacing the list.
      it.aetherIncludesDirectories.add(extractShaders.map { task -> task.shadersAdditionalIncludeDir })
      // The property follows shaders.sources, so sources added after apply reach the task, as the
      // plugin test checks.
      it.shaderSourceDirectories.set(shaders.sources)
      it.outputDirectory.set(layout.buildDirectory.dir("spatial/compiledShaders"))
      it.dependsOn(extractShaders)
    }

    project.tasks.register("runHotReload", HotReloadTask::class.java) {
      it.appPackage.set(hotReload.appPackage)
      it.appMainActivity.set(hotReload.appMainActivity)
      it.assetsDir.set(hotReload.assetsDir)
      it.enableShaderCompilation.set(hotReload.enableShaderCompilation)
      // Checked when the task is about to run; an unset enabled counts as false, so hot reload is
      // off unless switched on.
      it.onlyIf { hotReload.enabled.getOrElse(false) }
    }
  }

  /**
   * Uses the logger of the project that apply stored.
   */
  fun sendTelemetryData(event: String) {
    Telemetry.send(event, project.logger)
  }
}
