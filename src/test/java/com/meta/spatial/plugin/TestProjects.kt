package com.meta.spatial.plugin

import GradleStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/** A project in dir with the plugin applied by its id, as a build script would. */
fun pluginProject(dir: File): Project =
    ProjectBuilder.builder().withProjectDir(dir).build().also {
      // Goes through the plugin's id registration, as a build script's plugins block does.
      it.pluginManager.apply("com.meta.spatial.plugin")
    }

/** Runs the named tasks in the order given, as the Gradle stand-in runs a task. */
fun Project.runTasks(vararg names: String) {
  // Every name is looked up before any task runs, so an unknown name fails without running
  // anything.
  names.map { tasks.getByName(it) }.forEach { GradleStandIn.execute(it) }
}

/** Writes text to a file under dir, making its folders, and returns the file. */
fun File.write(path: String, text: String): File =
    resolve(path).also {
      // parentFile is never null here because the file is always resolved under this directory.
      it.parentFile.mkdirs()
      it.writeText(text)
    }

/** Zips the entries (name to bytes) into a file under dir and returns the file. */
fun File.writeZip(path: String, entries: Map<String, ByteArray>): File =
    resolve(path).also { file ->
      file.parentFile.mkdirs()
      // use() closes the stream; the zip's central directory is written only on close, so it is
      // unreadable until then.
      ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, bytes) ->
          zip.putNextEntry(ZipEntry(name))
          // The next putNextEntry ends this entry.
          zip.write(bytes)
        }
      }
    }
