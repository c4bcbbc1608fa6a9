/*
 * Records a SHA-256 hex digest for each regular file under a directory, keyed by absolute path,
 * once at construction. Calling diff on a newer snapshot with an older one lists paths that are
 * new or whose contents changed. Files only in the other snapshot are not reported, since only
 * this snapshot's keys are walked.
 */
package com.meta.spatial.plugin.hotreload

import java.io.File
import java.security.MessageDigest

class DirectorySnapshot(val directory: File) {
  /**
   * takeSnapshot runs during initialization, so the map reflects the files on disk at construction
   * time.
   */
  val snapshot: Map<String, String> = takeSnapshot()

  private fun takeSnapshot(): Map<String, String> {
    val snapshot = mutableMapOf<String, String>()
    directory.walkTopDown().forEach { file ->
      if (file.isFile) {
        val fileHash = hashFile(file)
        snapshot[file.absolutePath] = fileHash
      }
    }
    return snapshot
  }

  private fun hashFile(file: File): String {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { fis ->
      var bytesRead: Int
      while (fis.read(buffer).also { bytesRead = it } != -1) {
        digest.update(buffer, 0, bytesRead)
      }
    }
    // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character string.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  fun diff(other: DirectorySnapshot): List<String> {
    val newOrModifiedFiles = mutableListOf<String>()
    snapshot.forEach { (filePath, fileHash) ->
      val otherHash = other.snapshot[filePath]
      if (otherHash == null || otherHash != fileHash) {
        newOrModifiedFiles.add(filePath)
      }
    }
    return newOrModifiedFiles
  }
}
