package com.meta.spatial.plugin

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskPropertyUtils
import org.gradle.api.provider.Provider
import org.gradle.internal.fingerprint.DirectorySensitivity
import org.gradle.internal.fingerprint.FileNormalizer
import org.gradle.internal.fingerprint.LineEndingSensitivity
import org.gradle.internal.properties.InputBehavior
import org.gradle.internal.properties.InputFilePropertyType
import org.gradle.internal.properties.OutputFilePropertyType
import org.gradle.internal.properties.PropertyValue
import org.gradle.internal.properties.PropertyVisitor
import org.gradle.internal.properties.bean.PropertyWalker
import org.gradle.testfixtures.ProjectBuilder

/** A project in dir with the plugin applied by its id, as a build script would. */
fun pluginProject(dir: File): Project =
    ProjectBuilder.builder().withProjectDir(dir).build().also {
      it.pluginManager.apply("com.meta.spatial.plugin")
    }

/**
 * Runs the named tasks' actions in the order given, as Gradle runs a task: first it checks that
 * each set input file or directory exists as one and makes the output directories.
 */
fun Project.runTasks(vararg names: String) {
  names.map { tasks.getByName(it) }.forEach { task ->
    val walker = (this as ProjectInternal).services.get(PropertyWalker::class.java)
    TaskPropertyUtils.visitProperties(walker, task as TaskInternal, GradleFileChecks(this))
    task.actions.forEach { it.execute(task) }
  }
}

private class GradleFileChecks(val project: Project) : PropertyVisitor {
  private fun fileOf(value: PropertyValue) =
      value.call()?.takeIf { it !is Provider<*> || it.isPresent }?.let { project.file(it) }

  override fun visitInputFileProperty(
      propertyName: String,
      optional: Boolean,
      behaviour: InputBehavior,
      directorySensitivity: DirectorySensitivity,
      lineEndingSensitivity: LineEndingSensitivity,
      normalizer: FileNormalizer?,
      value: PropertyValue,
      filePropertyType: InputFilePropertyType,
  ) {
    if (filePropertyType == InputFilePropertyType.FILES) return
    val file = fileOf(value) ?: return
    check(filePropertyType != InputFilePropertyType.FILE || file.isFile) {
      "File '$file' specified for property '$propertyName' is not a file."
    }
    check(filePropertyType != InputFilePropertyType.DIRECTORY || file.isDirectory) {
      "Directory '$file' specified for property '$propertyName' does not exist."
    }
  }

  override fun visitOutputFileProperty(
      propertyName: String,
      optional: Boolean,
      value: PropertyValue,
      filePropertyType: OutputFilePropertyType,
  ) {
    when (filePropertyType) {
      OutputFilePropertyType.DIRECTORY -> fileOf(value)?.mkdirs()
      OutputFilePropertyType.FILE -> fileOf(value)?.parentFile?.mkdirs()
      else -> {}
    }
  }
}

/** Writes text to a file under dir, making its folders, and returns the file. */
fun File.write(path: String, text: String): File =
    resolve(path).also {
      it.parentFile.mkdirs()
      it.writeText(text)
    }

/** Zips the entries (name to bytes) into a file under dir and returns the file. */
fun File.writeZip(path: String, entries: Map<String, ByteArray>): File =
    resolve(path).also { file ->
      file.parentFile.mkdirs()
      ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, bytes) ->
          zip.putNextEntry(ZipEntry(name))
          zip.write(bytes)
        }
      }
    }
