/*
 * Exports Spatial Editor projects by running an external CLI from a Gradle task. If there is at
 * least one export item, the task first requires a CLI file that is set and exists, and otherwise
 * fails with a message that includes a download link. For each item it runs the CLI's version
 * command and treats a positive exit code as a legacy CLI. That choice decides whether the export
 * arguments include the SDK version, which comes from a bundled properties resource. Commands run
 * through a replaceable executor, and any nonzero export exit fails the build.
 */
package com.meta.spatial.plugin.export

import com.meta.spatial.plugin.OperatingSystem
import com.meta.spatial.plugin.getOSBasedCosmoCLI
import com.meta.spatial.plugin.metaSpatialSDKDownloadLink
import java.io.File
import java.io.InputStream
import java.util.Properties
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectories
import org.gradle.api.tasks.TaskAction

abstract class SpatialEditorExportTask : DefaultTask() {
  @get:OutputDirectories abstract val outputDirectories: ListProperty<Directory>

  @get:Internal abstract val exportItems: ListProperty<SpatialEditorExportItemExtension>

  /**
   * This can be swapped to replace the process runner, since both CLI calls in export go through
   * it.
   */
  @Internal var cliExecutor: ICLIExecutor = CLIExecutor(project.logger)

  @get:Optional @get:InputFile abstract val cliExecutable: RegularFileProperty

  /**
   * The convention set in init reads this lazily, so assigning another function before the
   * property resolves changes the default CLI file.
   */
  @Internal var getCLI: () -> File? = ::getOSBasedCosmoCLI

  private val spatialEditorDownloadLink: String? = metaSpatialSDKDownloadLink

  init {
    // When no file is set explicitly, the default comes from getCLI at resolution time. A null
    // result leaves the property absent, which the check below reports.
    cliExecutable.convention(project.layout.file(project.provider { getCLI() }))
  }

  @TaskAction
  fun taskAction() {
    // With no export items, the CLI is never checked and the loop below does nothing.
    if (exportItems.get().isNotEmpty()) {
      if (cliExecutable.orNull == null || cliExecutable.get().asFile.exists() == false) {
        val cliPath = cliExecutable.orNull?.asFile?.absolutePath.orEmpty()
        var message = "Meta Spatial Editor CLI not found"
        if (cliPath.isNotEmpty()) {
          message += " at: $cliPath"
        }
        message += ". Please make sure the Meta Spatial Editor CLI is installed and " +
            "the path provided is accurate. "
        // Only the wording differs: on Linux the CLI is downloaded on its own, while elsewhere it
        // comes with the editor.
        if (OperatingSystem.current == OperatingSystem.LINUX) {
          message += "The Meta Spatial Editor CLI can be downloaded from $spatialEditorDownloadLink"
        } else {
          message += "The Meta Spatial Editor CLI is installed alongside Meta Spatial Editor which can be " +
              "downloaded from $spatialEditorDownloadLink"
        }
        throw RuntimeException(message.trimMargin())
      }
    }

    for (item in exportItems.get()) {
      export(item)
    }
  }

  private fun export(item: SpatialEditorExportItemExtension): Int {
    val projectPath = item.projectPath.get().asFile.absolutePath
    val outputPath = item.outputPath.get().asFile.absolutePath
    // A blank string marks an unset path.
    val compositionPath =
        if (item.compositionPath.isPresent) item.compositionPath.get().asFile.absolutePath else ""
    val spatialEditorObjectPath =
        if (item.spatialEditorObjectPath.isPresent) item.spatialEditorObjectPath.get().asFile.absolutePath
        else ""

    logger.info("Exporting ${projectPath} as ${outputPath}")

    val commandListLegacy =
        mutableListOf(
            cliExecutable.get().asFile.absolutePath, // cli path
            "export", // execution command
            "-p",
            projectPath,
            "-o",
            outputPath,
        )

    // Reading version here loads the properties resource, so a missing resource throws even when
    // the legacy list is the one used.
    val commandListNew =
        mutableListOf(
            cliExecutable.get().asFile.absolutePath, // cli path
            "export", // execution command
            "--spatial-sdk-version",
            version,
            "-p",
            projectPath,
            "-o",
            outputPath,
        )

    val cli = File(cliExecutable.get().asFile.absolutePath)
    val (exitValueForVersionCheck, _) =
        cliExecutor.execute(
            cli,
            listOf(cliExecutable.get().asFile.absolutePath, "version"), // cli path
        )

    // Only a positive exit counts as legacy: an exit of 0 selects the new list, and so would a
    // negative value.
    val isLegacyCosmoCli = exitValueForVersionCheck > 0
    val commandList = if (isLegacyCosmoCli) commandListLegacy else commandListNew

    // At most one flag is appended, so if both paths are set, only -c with the composition path is
    // sent.
    if (compositionPath.isNotBlank()) {
      commandList.addAll(listOf("-c", compositionPath))
    } else if (spatialEditorObjectPath.isNotBlank()) {
      commandList.addAll(listOf("-s", spatialEditorObjectPath))
    }

    // A CLI that fails the version command is a legacy one, incompatible with this SDK
    if (isLegacyCosmoCli) {
      logger.error(
          "This version of Spatial SDK: ${version} is incompatible " +
              "with the current Spatial Editor version. Please upgrade your Spatial Editor " +
              "version to v5+.")
    }

    val (exitValue, errorMessage) = cliExecutor.execute(cli, commandList)

    // Success always returns 0. Any other exit code is logged and thrown as a GradleException, so
    // the loop stops at the first failing item.
    if (exitValue == 0) {
      logger.info("Exporting $projectPath as $outputPath completed successfully")
      return exitValue
    } else {
      val err = "An error occurred exporting $projectPath as $outputPath\n$errorMessage"
      logger.error(err)
      throw GradleException(err)
    }
  }

  /**
   * The resource is reloaded on every access, and the value falls back to "Unknown" when it has no
   * version key.
   */
  private val version: String
    get() {
      val properties = Properties()
      val inputStream: InputStream =
          javaClass.getResourceAsStream("/version.properties")
              ?: throw IllegalStateException("Version properties file not found")
      inputStream.use { properties.load(it) }
      return properties.getProperty("version") ?: "Unknown"
    }
}
