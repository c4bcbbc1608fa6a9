/*
 * Loads scenes/config.json from the project directory and parses it with Gson into ConfigJson,
 * giving null when the file is missing.
 */
package com.meta.spatial.plugin.schematizedcomponents

import com.google.gson.Gson
import java.io.File
import org.gradle.api.Project

object ConfigJsonReader {
  const val CONFIG_JSON_FOLDER_NAME = "scenes"

  fun getConfigJson(project: Project): ConfigJson? {
    val jsonFile = getConfigJsonPath(project)
    if (jsonFile == null || !jsonFile.exists()) {
      return null
    }

    val configJsonContent = jsonFile.readText()
    val gson = Gson()

    // A parse exception also yields null, so callers cannot tell bad JSON from no config; empty
    // content likewise parses to null.
    return try {
      gson.fromJson(configJsonContent, ConfigJson::class.java)
    } catch (e: Exception) {
      null
    }
  }

  private fun getConfigJsonPath(project: Project): File? {
    return project.layout.projectDirectory.file("$CONFIG_JSON_FOLDER_NAME/config.json").asFile
  }
}
