package com.meta.spatial.plugin.export

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Gradle task that rebuilds its output directory from scratch and copies each input directory into
 * it as a subdirectory named after that input. Inputs that share a name get numeric suffixes, so
 * they don't overwrite each other.
 */
abstract class SpatialEditorExportOutputTask : DefaultTask() {

  @get:InputFiles abstract val inputDirectories: ListProperty<Directory>

  @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

  @TaskAction
  fun combineFiles() {
    val outputDir = outputDirectory.get().asFile
    // Deleting the directory first drops any subdirectories left by an earlier run whose inputs
    // have since changed.
    outputDir.deleteRecursively()
    outputDir.mkdirs()

    val nameCount = mutableMapOf<String, Int>()

    inputDirectories.get().forEach { dir ->
      val dirFile = dir.asFile
      // A missing or non-directory input is skipped and does not advance the count for its name.
      if (!dirFile.exists() || !dirFile.isDirectory) return@forEach

      val originalName = dirFile.name
      val count = nameCount.getOrDefault(originalName, 0)

      // Example: inputs a/res, b/res and c/res become res, res_1 and res_2.
      val uniqueName = if (count == 0) originalName else "${originalName}_$count"
      nameCount[originalName] = count + 1

      val targetSubDir = File(outputDir, uniqueName)
      copyDirectoryRecursively(dirFile, targetSubDir)
    }
  }

  private fun copyDirectoryRecursively(source: File, target: File) {
    // walkTopDown visits the source root first; its relative path is empty, so the target
    // directory itself is created even when the source is empty.
    source.walkTopDown().forEach { file ->
      val relativePath = file.relativeTo(source)
      val targetFile = File(target, relativePath.path)
      if (file.isDirectory) {
        targetFile.mkdirs()
      } else {
        // REPLACE_EXISTING lets a file overwrite an earlier copy, and COPY_ATTRIBUTES keeps file
        // attributes such as modification times.
        targetFile.parentFile.mkdirs()
        Files.copy(
            file.toPath(),
            targetFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES,
        )
      }
    }
  }
}
