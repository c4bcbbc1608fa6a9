package com.meta.spatial.plugin.export

import java.io.File

// Interface for the CLI executor
interface ICLIExecutor {
  /**
   * Runs the command list and returns its exit code and stderr text.
   */
  fun execute(cli: File, commandList: List<String>): CliResult
}
