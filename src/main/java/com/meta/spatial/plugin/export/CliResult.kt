package com.meta.spatial.plugin.export

/** Class to store the result from CLI execution */
data class CliResult(val exitValue: Int, val errorOutput: String)
