package com.meta.spatial.plugin.exportcomponentxmls

import com.meta.spatial.plugin.schematizedcomponents.ConfigJsonReader
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/*
  Exports any transitively referenced component xml files into a generated
  folder, grouped into one subfolder per library.
 */
abstract class ExportComponentXmlsTask : DefaultTask() {

  @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

  /**
   * The library name is matched by substring, so an archive named meta-spatial-sdk-toolkit-release
   * still matches its deny-list key, while the entry file name such as Mesh.xml must match
   * exactly.
   */
  private fun isDenyListed(libFileName: String, fileName: String): Boolean {
    return COMPONENT_DENY_LIST.any { (libFileNameFromDenyList, fileNameFromDenyList) ->
      libFileName.contains(libFileNameFromDenyList) && fileName == fileNameFromDenyList
    }
  }

  @TaskAction
  fun generate() {
    val resolvableConfigurations = project.configurations.filter { it.isCanBeResolved }
    // Returns without writing anything when no resolvable configuration has this name.
    val currentVariant =
        resolvableConfigurations.firstOrNull { it.name == "debugCompileClasspath" } ?: return

    try {
      currentVariant.forEach { libFile ->
        ZipFile(libFile).use { zipFile ->
          zipFile
              .entries()
              .asSequence()
              .filter { entry ->
                entry.name.startsWith("components/") &&
                    entry.name.endsWith(".xml") &&
                    !isDenyListed(libFile.nameWithoutExtension, entry.name.substringAfterLast("/"))
              }
              .forEach { entry ->
                val libFileName = libFile.nameWithoutExtension
                val libFileOutputDir = File(outputDirectory.get().asFile, libFileName)
                libFileOutputDir.mkdirs()

                // Only the last path segment is kept, so components/a/B.xml is written flat as
                // B.xml and replaces any earlier file of that name in the same library folder.
                val outputFile = File(libFileOutputDir, entry.name.substringAfterLast("/"))
                zipFile.getInputStream(entry).use { input ->
                  outputFile.outputStream().use { output -> input.copyTo(output) }
                }
              }
        }
      }
    } catch (e: Exception) {
      project.logger.error(
          "Component XMLs could not be exported due to a downstream error related to project.configurations and generating the files associated with each configuration.")
      // Wrapping and rethrowing fails the build rather than leaving a partly filled output
      // directory unreported.
      throw RuntimeException("Error exporting component XMLs", e)
    }
  }

  init {
    val configJson = ConfigJsonReader.getConfigJson(project)
    outputDirectory.convention(project.layout.buildDirectory.dir("generated/components"))

    // If config.json exists and has libraryComponentXmlsPath, configure directly in scenes
    if (configJson != null) {
      configJson.libraryComponentXmlsPath?.let { relativePath ->
        val scenesPath = "${ConfigJsonReader.CONFIG_JSON_FOLDER_NAME}/$relativePath"
        // This runs after the build-directory convention above, so it replaces that default.
        outputDirectory.convention(project.layout.projectDirectory.dir(scenesPath))
      }
    }
  }
}
