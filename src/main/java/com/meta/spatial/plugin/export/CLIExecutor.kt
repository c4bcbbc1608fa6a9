package com.meta.spatial.plugin.export

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStreamReader
import kotlin.concurrent.thread

import org.gradle.api.logging.Logger

// Class to execute a CLI
class CLIExecutor(private val logger: Logger) : ICLIExecutor {

  /**
   * Throws FileNotFoundException before starting anything if the executable file is missing.
   */
  override fun execute(cli: File, commandList: List<String>): CliResult {
    if (!cli.exists()) {
      throw FileNotFoundException("CLI ${cli.absolutePath} not found")
    }
    val pb = ProcessBuilder(commandList)
    val process = pb.start()
    val inputReader = BufferedReader(InputStreamReader(process.inputStream))
    val errorReader = BufferedReader(InputStreamReader(process.errorStream))

    // stderr is read on its own thread while stdout is read here, so neither pipe can fill up and
    // block the CLI.
    val errorOutput = StringBuilder()
    val errorReading = thread {
      errorReader.useLines { lines -> lines.forEach { errorOutput.append(it).append("\n") } }
    }

    var line: String?
    inputReader.use {
      while (inputReader.readLine().also { line = it } != null) {
        logger.info(line)
      }
    }
    errorReading.join()

    // Called only after both streams hit end of file, so the exit code is read once output is
    // finished.
    val exitValue = process.waitFor()
    return CliResult(exitValue, errorOutput.toString())
  }
}
