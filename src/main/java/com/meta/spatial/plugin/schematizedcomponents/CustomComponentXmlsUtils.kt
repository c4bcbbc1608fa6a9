/*
 * Collects the component XML files for a project. Each customComponentXmlsPath entry in
 * scenes/config.json is resolved against the scenes folder. A directory yields its direct .xml
 * files, a file is taken whatever its extension, and a missing path yields nothing. Only when all
 * entries together give no files does it fall back to the .xml files directly in
 * src/main/components.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.File
import org.gradle.api.Project

object CustomComponentXmlsUtils {
  fun getXmlFiles(project: Project): List<File> {
    val configJson = ConfigJsonReader.getConfigJson(project)
    val scenesDir = project.layout.projectDirectory.dir(ConfigJsonReader.CONFIG_JSON_FOLDER_NAME).asFile

    val xmlFilesFromConfig = configJson?.customComponentXmlsPath?.flatMap { path ->
      val targetDir = File(scenesDir, path).canonicalFile
      
      if (targetDir.exists() && targetDir.isDirectory) {
        // listFiles may return null, for example on an I/O error, and that is turned into an empty
        // list.
        targetDir.listFiles { file ->
          file.isFile && file.extension == "xml"
        }?.toList() ?: emptyList()
      } else if (targetDir.exists() && targetDir.isFile) {
        listOf(targetDir)
      } else {
        emptyList()
      }
    } ?: emptyList()
    
    // If targetDir doesn't exist in config or no xml files found, then search in src/main/components
    if (xmlFilesFromConfig.isNotEmpty()) { return xmlFilesFromConfig }
    else {
    val defaultTargetDir = project.layout.projectDirectory.dir("src/main/components").asFile
    if (defaultTargetDir.exists() && defaultTargetDir.isDirectory) {
      return defaultTargetDir.listFiles { file ->
        file.isFile && file.extension == "xml"
      }?.toList() ?: emptyList()
    }
    }
    // Reached when src/main/components is absent or not a directory.
    return emptyList()
  }
}
