/*
 * Runs generateComponents on a project whose implementation configuration holds an AAR zip with a
 * components.json at its root, together with a custom schema taken from the KSP output or from
 * customComponentsPath. It then reads out/components.json. The tests check the sorted merge, where
 * a duplicate name keeps the SDK entry, the precedence of customComponentsPath, and the error
 * raised when the output path is unset.
 */
package com.meta.spatial.plugin.components

import com.google.gson.JsonParser
import com.meta.spatial.plugin.export.SpatialEditorExtension
import com.meta.spatial.plugin.pluginProject
import com.meta.spatial.plugin.runTasks
import com.meta.spatial.plugin.write
import com.meta.spatial.plugin.writeZip
import java.io.File
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GenerateComponentsTaskTest {
  @TempDir lateinit var dir: File

  /**
   * Builds one component per name, with a single attribute whose keyString is key, and one enum
   * per name with the suffix Enum; for example, schema("A") yields component A and enum AEnum.
   */
  private fun schema(vararg names: String, key: String = "k") =
      """{"components": [${names.joinToString { """{"name": "$it", "attributes": [{"keyString": "$key"}]}""" }}],
          "enums": [${names.joinToString { """{"name": "${it}Enum", "values": []}""" }}]}"""

  private fun project(): Project =
      pluginProject(dir).also {
        val sdkSchema = schema("B", "Dup", key = "sdk").toByteArray()
        val aar = dir.writeZip("libs/meta-spatial-sdk-1.0.aar", mapOf("components.json" to sdkSchema))
        it.configurations.create("implementation")
        it.dependencies.add("implementation", it.files(aar))
        // out does not exist yet: Gradle makes the task's output directory.
        it.extensions.getByType(SpatialEditorExtension::class.java)
            .componentGeneration.outputPath.set(dir.resolve("out"))
      }

  private fun output() =
      JsonParser.parseString(dir.resolve("out/components.json").readText()).asJsonObject

  private fun names(kind: String) =
      output().getAsJsonArray(kind).map { it.asJsonObject.get("name").asString }

  @Test
  fun `SDK and custom components are merged, first name kept, sorted`() {
    dir.write(
        "build/generated/ksp/main/resources/custom_components.json",
        schema("Dup", "A", key = "custom"))

    project().runTasks("generateComponents")

    // Dup appears once even though both schemas hold it, and the names come out sorted.
    assertEquals(listOf("A", "B", "Dup"), names("components"))
    assertEquals(listOf("AEnum", "BEnum", "DupEnum"), names("enums"))
    val dup = output().getAsJsonArray("components")[2].asJsonObject
    // The Dup that is kept has keyString sdk, so the SDK schema's entry wins over the custom one.
    assertEquals("sdk", dup.getAsJsonArray("attributes")[0].asJsonObject.get("keyString").asString)
  }

  @Test
  fun `customComponentsPath wins over the KSP output`() {
    dir.write("build/generated/ksp/main/resources/custom_components.json", schema("FromKsp"))
    // The file is found even though it sits in a nested folder under custom.
    dir.write("custom/nested/custom_components.json", schema("FromCustom"))
    val project = project()
    project.extensions.getByType(SpatialEditorExtension::class.java)
        .componentGeneration.customComponentsPath.set(dir.resolve("custom"))

    project.runTasks("generateComponents")

    // FromKsp is absent, so the KSP output is not read once customComponentsPath is set.
    assertEquals(listOf("B", "Dup", "FromCustom"), names("components"))
  }

  @Test
  fun `no output path fails`() {
    val error = assertThrows<RuntimeException> { pluginProject(dir).runTasks("generateComponents") }
    assertEquals("Please provide a output path for the components.json file", error.message)
  }
}
