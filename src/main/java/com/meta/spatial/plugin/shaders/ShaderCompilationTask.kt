/*
 * Gradle task that clears its output directory and then compiles all shaders from the configured
 * source directories, using the NDK's glslc and the system include directories. Gradle uses the
 * declared inputs and output to decide when the task must rerun.
 */
package com.meta.spatial.plugin.shaders

import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class ShaderCompilationTask : DefaultTask() {
    @get:InputDirectory abstract val ndkDirectory: DirectoryProperty
    @get:InputFiles abstract val aetherIncludesDirectories: ListProperty<Directory>
    @get:InputFiles abstract val shaderSourceDirectories: ListProperty<Directory>

    @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

    @TaskAction
    fun taskAction() {
        val outDirectory = outputDirectory.get().asFile
        // Wiping the directory first keeps variants of deleted or moved shaders from lingering
        // among the fresh outputs.
        outDirectory.deleteRecursively()
        outDirectory.mkdirs()

        ShaderCompilation.compileAllShaders(
            ndkDirectory.get().asFile,
            aetherIncludesDirectories.get(),
            shaderSourceDirectories.get(),
            outDirectory,
            logger,
        )
    }
}
