/*
 * Applies the plugin by id to a temporary project and checks that every task name is registered
 * and that values set on the extensions after apply reach the tasks: cliPath into export's CLI,
 * shader sources into compileShaders, and enabled into runHotReload's onlyIf.
 */
package com.meta.spatial.plugin

import com.meta.spatial.plugin.export.SpatialEditorExportTask
import com.meta.spatial.plugin.export.SpatialEditorExtension
import com.meta.spatial.plugin.hotreload.HotReloadExtension
import com.meta.spatial.plugin.shaders.ShaderCompilationTask
import com.meta.spatial.plugin.shaders.ShaderExtension
import java.io.File
import org.gradle.api.internal.TaskInternal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SpatialPluginTest {
  @TempDir lateinit var projectDir: File

  @Test
  fun `applying the plugin by id wires its extensions and tasks`() {
    val project = pluginProject(projectDir)

    val spatialEditor = project.extensions.getByType(SpatialEditorExtension::class.java)
    val hotReload = project.extensions.getByType(HotReloadExtension::class.java)
    val shaders = project.extensions.getByType(ShaderExtension::class.java)
    listOf(
            "export",
            "combineExportOutputs",
            "generateComponents",
            "exportComponentXmls",
            "generateSchematizedComponents",
            "findSpatialLibrary",
            "extractShaders",
            "compileShaders",
            "runHotReload")
        .forEach { assertNotNull(project.tasks.findByName(it), it) }

    // No cliPath: the task's own default, which Linux doesn't have.
    val export = project.tasks.getByName("export") as SpatialEditorExportTask
    assertNull(export.cliExecutable.orNull)
    spatialEditor.cliPath.set("tools/cli")
    // A relative cliPath is resolved against the project directory, so "tools/cli" becomes
    // projectDir/tools/cli.
    assertEquals(File(projectDir, "tools/cli"), export.cliExecutable.get().asFile)

    val sources = project.layout.projectDirectory.dir("shaders")
    shaders.sources.add(sources)
    val compileShaders = project.tasks.getByName("compileShaders") as ShaderCompilationTask
    assertEquals(listOf(sources), compileShaders.shaderSourceDirectories.get())
    // The dependency list must be exactly extractShaders; no other task may be pulled in through
    // the include-directory provider.
    assertEquals(
        listOf("extractShaders"),
        compileShaders.taskDependencies.getDependencies(compileShaders).map { it.name })

    val runHotReload = project.tasks.getByName("runHotReload") as TaskInternal
    // With enabled unset, getOrElse(false) gives false, so the task would be skipped until enabled
    // is set to true.
    assertFalse(runHotReload.onlyIf.isSatisfiedBy(runHotReload))
    hotReload.enabled.set(true)
    assertTrue(runHotReload.onlyIf.isSatisfiedBy(runHotReload))
  }
}
