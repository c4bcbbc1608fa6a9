package com.meta.spatial.plugin

import java.io.File

enum class OperatingSystem {
  MACOS,
  LINUX,
  WINDOWS;

  companion object {
    /** The host's system, read once from os.name; anything not macOS or Windows counts as Linux. */
    val current: OperatingSystem =
        System.getProperty("os.name").lowercase().let {
          when {
            // Matched by substring, so any os.name containing "mac" counts as macOS.
            it.contains("mac") -> MACOS
            it.contains("win") -> WINDOWS
            else -> LINUX
          }
        }
  }
}

/** Page from which the Spatial SDK tools, the Meta Spatial Editor and its CLI are downloaded. */
val metaSpatialSDKDownloadLink: String? = "https://developers.meta.com/horizon/downloads/spatial-sdk/"

/**
 * Where the Meta Spatial Editor installs its CLI on this OS. On Linux the CLI is a separate
 * download with no fixed place, so there is no default there.
 */
fun getOSBasedCosmoCLI(): File? =
    when (OperatingSystem.current) {
      OperatingSystem.MACOS -> File("/Applications/Meta Spatial Editor.app/Contents/MacOS/CLI")
      // The backslashes are escaped, so the path reads C:\Program Files\...\CLI.exe.
      OperatingSystem.WINDOWS -> File("C:\\Program Files\\Meta Spatial Editor\\Resources\\CLI.exe")
      // With no default here, the export task has no CLI until cliPath is set.
      OperatingSystem.LINUX -> null
    }
