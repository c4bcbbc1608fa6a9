/*
 * Merges component and enum definitions from Meta Spatial SDK AAR files and from one
 * custom_components.json into a single sorted components.json in the output directory. The task
 * action gathers AARs through getClasspathFiles and reads the components.json bundled in each. It
 * then searches the candidate directories in order for the custom file. Each source's "components"
 * and "enums" arrays are merged so that the first entry with a given name is kept. Because SDK
 * sources are added before the custom file, SDK definitions win any name clash.
 */
package com.meta.spatial.plugin.components

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.util.zip.ZipFile
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class GenerateComponentsTask : DefaultTask() {
  /**
   * These are the default search locations for custom_components.json, under the build directory's
   * KSP output. They are checked in list order.
   */
  @get:InputFiles
  val customComponentsPathLocations: ListProperty<DirectoryProperty> =
      project.objects
          .listProperty(DirectoryProperty::class.java)
          .convention(
              mutableListOf(
                  project.objects
                      .directoryProperty()
                      .convention(project.layout.buildDirectory.dir("generated/ksp/release")),
                  project.objects
                      .directoryProperty()
                      .convention(
                          project.layout.buildDirectory.dir("generated/ksp/main/resources")),
              ),
          )
  /**
   * When this is set, the directory is searched before the default locations.
   */
  @get:Optional @get:InputDirectory val customComponentsPath = project.objects.directoryProperty()

  @get:OutputDirectory val outputDirectory = project.objects.directoryProperty()

  @TaskAction
  fun taskAction() {
    if (!outputDirectory.isPresent)
        throw RuntimeException("Please provide a output path for the components.json file")
    val outputDir = outputDirectory.get().asFile
    logger.info("Generating components.json at ${outputDir.absolutePath}")

    val classpathFiles = getClasspathFiles()
    val componentsLists = mutableListOf<JsonObject>()

    // Read components bundled in the SDK AARs
    for (file in classpathFiles) {
      // getClasspathFiles already filters on the same name rule, so this check repeats it.
      if (file.name.contains("meta-spatial-sdk") && file.name.endsWith(".aar")) {
        val extractedComponent = extractComponentsJSON(file)
        if (extractedComponent != null) {
          componentsLists.add(extractedComponent)
        }
      }
    }

    // The list is copied into a new mutable list so that the custom path can be inserted at index
    // 0 without changing the property's own value.
    val customComponentsPathList = customComponentsPathLocations.get().toMutableList()
    if (customComponentsPath.isPresent) {
      // Keep custom_components.json at the front of the list for priority
      customComponentsPathList.add(0, customComponentsPath)
    }

    // Read custom components
    val customComponents = readCustomComponentsJSON(customComponentsPathList)

    if (customComponents != null) {
      componentsLists.add(customComponents)
    }

    // Aggregate components
    val componentsArray = JsonArray()
    val componentsNameSet = mutableSetOf<String>()
    val enumsArray = JsonArray()
    val enumsNameSet = mutableSetOf<String>()
    // Every source must hold both a "components" and an "enums" array, and each entry must have a
    // string "name". If a key is missing, the Gson accessors fail and the task fails.
    for (componentsJson in componentsLists) {
      for (c in componentsJson.get("components").asJsonArray) {
        // The first occurrence of a name wins. For example, if an SDK AAR and the custom file both
        // define component X, the SDK entry is kept and the custom one only produces a warning.
        if (!componentsNameSet.contains(c.asJsonObject.get("name").asString)) {
          componentsArray.add(c)
          componentsNameSet.add(c.asJsonObject.get("name").asString)
        } else {
          logger.warn("Duplicated component ${c.asJsonObject.get("name").asString}")
        }
      }

      for (e in componentsJson.get("enums").asJsonArray) {
        if (!enumsNameSet.contains(e.asJsonObject.get("name").asString)) {
          enumsArray.add(e)
          enumsNameSet.add(e.asJsonObject.get("name").asString)
        } else {
          logger.warn("Duplicated enum ${e.asJsonObject.get("name").asString}")
        }
      }
    }

    // Write aggregated components to components.json
    val gson = GsonBuilder().setPrettyPrinting().create()
    // Sorting by name makes the output order independent of the order in which the sources were
    // read.
    val sortedComponentsArray =
        componentsArray.sortedWith(compareBy { it.asJsonObject.get("name").asString })
    val sortedEnumsArray =
        enumsArray.sortedWith(compareBy { it.asJsonObject.get("name").asString })
    val jsonMap = mutableMapOf("components" to sortedComponentsArray, "enums" to sortedEnumsArray)
    val json = gson.toJson(jsonMap)
    outputDir.resolve("components.json").writeText(json)
  }

  private fun getClasspathFiles(): Set<File> {
    val files = HashSet<File>()

    // Get Meta Spatial SDK AAR files from resolvable configurations
    project.configurations
        .filter { it.isCanBeResolved }
        .forEach { conf ->
          try {
            // Reading conf.files resolves the configuration. If resolution throws, the error is
            // logged at info level and only that configuration is skipped. The HashSet drops an
            // AAR that appears in several configurations.
            val fs =
                conf.files.filter { f ->
                  f.name.endsWith(".aar") && f.name.contains("meta-spatial-sdk")
                }
            if (fs.isNotEmpty()) {
              logger.info("Reading files from ${conf.name}")
              files.addAll(fs)
            }
          } catch (e: Exception) {
            logger.info("Error inspecting configuration", e)
          }
        }

    return files
  }

  /**
   * This returns the archive entry named exactly components.json, or null when there is none. The
   * use block closes the ZipFile on both paths.
   */
  private fun extractComponentsJSON(aarFile: File): JsonObject? {
    ZipFile(aarFile.absolutePath).use { zipFile ->
      val componentsEntry = zipFile.entries().asSequence().find { it.name == "components.json" }

      if (componentsEntry != null) {
        val gson = Gson()
        return zipFile.getInputStream(componentsEntry).use { inputStream ->
          InputStreamReader(inputStream).use { reader ->
            gson.fromJson(reader, JsonObject::class.java)
          }
        }
      }
    }
    return null
  }

  private fun readCustomComponentsJSON(
      customComponentsPathList: List<DirectoryProperty>
  ): JsonObject? {
    val gson = Gson()

    // Only the first directory that yields a match is read. Later directories are ignored even if
    // they also contain the file.
    for (directory in customComponentsPathList) {
      if (directory.isPresent && directory.asFile.get().exists()) {
        val componentsFile = findCustomComponentsJSONFile(directory.get().asFile)
        if (componentsFile != null) {
          return FileReader(componentsFile).use { reader ->
            gson.fromJson(reader, JsonObject::class.java)
          }
        }
      }
    }
    return null
  }

  /**
   * This is a depth-first search in listFiles order, which is not guaranteed to be sorted. It
   * returns the first match, and returns null for a plain file or when listFiles returns null.
   */
  private fun findCustomComponentsJSONFile(rootDir: File): File? {
    if (rootDir.isFile) return null

    val files = rootDir.listFiles()
    if (files != null) {
      for (file in files) {
        if (file.name == "custom_components.json") {
          project.logger.warn("Found Custom Components at: ${file.path}")
          return file
        } else if (file.isDirectory) {
          val result = findCustomComponentsJSONFile(file)
          if (result != null) return result
        }
      }
    }

    return null
  }
}
