/*
 * Extracts shader files from an archive in two stages. The archive given by inputFile is opened,
 * and only its entry named exactly shaders.zip is copied into build/spatial. That nested zip is
 * then unpacked into build/spatial/shaders/data/shaders, the same folder
 * shadersAdditionalIncludeDir names. Afterwards both the nested zip and the input file are
 * deleted. extractZip does every copy, and it rejects any entry whose path would land outside its
 * target directory.
 */
package com.meta.spatial.plugin.shaders

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class ShadersExtractTask : DefaultTask() {

  /**
   * Resolved once, when the task is created, so the path is fixed before any configuration runs.
   */
  @get:OutputDirectory
  val shadersDir: Directory = project.layout.buildDirectory.dir("spatial/shaders").get()

  @get:OutputDirectory
  val shadersAdditionalIncludeDir: Directory =
      project.layout.buildDirectory.dir("spatial/shaders/data/shaders").get()

  @get:InputFile
  abstract var inputFile: Provider<RegularFile>

  @TaskAction
  fun taskAction() {
    val targetDirectory = project.layout.buildDirectory.dir("spatial").get().asFile
    if (!targetDirectory.exists()) {
      targetDirectory.mkdirs()
    }
    val aarFile = ZipFile(inputFile.get().asFile)
    // The name must match exactly, so an entry such as "lib/shaders.zip" is skipped. If no entry
    // matches, opening the nested zip on the next line fails.
    aarFile.use { extractZip(aarFile, targetDirectory) { entry -> entry.name == "shaders.zip" } }
    val shadersZipFile =
        ZipFile(project.layout.buildDirectory.dir("spatial/shaders.zip").get().asFile)

    val dataShadersFile = shadersDir.asFile.resolve("data/shaders")
    dataShadersFile.mkdirs()
    shadersZipFile.use { extractZip(shadersZipFile, dataShadersFile) }

    // Cleanup
    project.layout.buildDirectory.dir("spatial/shaders.zip").get().asFile.delete()
    // The input archive is removed once its contents are unpacked.
    inputFile.get().asFile.delete()
  }

  // Helper function to extract a zip file, optionally filtering entries with a predicate
  private fun extractZip(
      zipFile: ZipFile,
      targetDirectory: File,
      predicate: (ZipEntry) -> Boolean = { _ -> true }
  ) {
    // Canonical paths remove ".." segments, so that entries can be compared with this base.
    val basePath = targetDirectory.canonicalFile.toPath()
    zipFile.entries().asSequence().filter { predicate(it) }.forEach { entry ->
      val entryDest = File(targetDirectory, entry.name).canonicalFile
      // Path.startsWith compares whole components. For example, with target .../data/shaders, the
      // entry "../x" resolves to .../data/x and throws, and a sibling folder .../data/shaders2
      // also fails the check.
      if (!entryDest.toPath().startsWith(basePath)) {
        throw GradleException("Zip entry is outside of the target directory: ${entry.name}")
      }
      if (entry.isDirectory) {
        entryDest.mkdirs()
      } else {
        // Archives need not list a file's directories, so its parent is made here.
        entryDest.parentFile.mkdirs()
        // Both streams are closed for each entry, even when the copy fails.
        zipFile.getInputStream(entry).use { input ->
          FileOutputStream(entryDest).use { output -> input.copyTo(output) }
        }
      }
    }
  }
}
