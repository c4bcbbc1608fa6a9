/*
 * Gradle task that rebuilds schematized component sources and resources from scratch on each run.
 * It clears both output directories, then validates and parses every XML file from
 * CustomComponentXmlsUtils.getXmlFiles and passes each parsed schema to ComponentSchemaWriter,
 * which writes into the source directory. A single ResourceIdWriter is shared by every file and is
 * written to the resource directory only after the loop ends.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class GenerateSchematizedComponentsTask : DefaultTask() {
  @get:OutputDirectory abstract val srcOutputDirectory: DirectoryProperty

  @get:OutputDirectory abstract val resOutputDirectory: DirectoryProperty

  @TaskAction
  fun taskAction() {
    val srcOutputDir = srcOutputDirectory.get().asFile
    val resOutputDir = resOutputDirectory.get().asFile

    // delete existing generated code
    srcOutputDir.deleteRecursively()
    srcOutputDir.mkdirs()
    resOutputDir.deleteRecursively()
    resOutputDir.mkdirs()

    CustomComponentXmlsUtils.getXmlFiles(project).also { xmlFiles ->
      val resourceIdWriter = ResourceIdWriter()
      xmlFiles.forEach { file ->
        if (!XmlSchemaValidator.validate(file)) {
          throw IllegalArgumentException("Invalid XML file: $file")
        }
        file.inputStream().use { stream ->
          val componentSchemaParser = ComponentSchemaParser()
          componentSchemaParser.parse(stream)
          ComponentSchemaWriter.generateComponentSchema(
              componentSchemaParser, resourceIdWriter, srcOutputDir.absolutePath)
        }
      }
      File(resOutputDir.absolutePath).mkdirs()

      resourceIdWriter.write(resOutputDir.absolutePath)
    }
  }
}
