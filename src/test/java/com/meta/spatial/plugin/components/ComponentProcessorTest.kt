/*
 * Runs KSP2 over sources written to a temporary folder and reads the custom_components.json that
 * it leaves in the resource output. The one test writes an app component, a toolkit component and
 * a dependency schema. It then checks that app components and enums come before the dependency's
 * entries, and that each attribute is described by name, key, type and KDoc. It also checks which
 * declarations are dropped.
 */
package com.meta.spatial.plugin.components

import com.google.devtools.ksp.impl.CommandLineKSPLogger
import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.meta.spatial.plugin.write
import java.io.File
import java.util.ServiceLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs the processor in KSP2, found through its service registration as KSP finds it. */
class ComponentProcessorTest {
  @TempDir lateinit var dir: File

  /**
   * Asserts an OK exit code before reading the JSON, so a processor failure shows up here and not
   * as a missing file.
   */
  private fun runKsp(options: Map<String, String>): JsonObject {
    val config =
        KSPJvmConfig.Builder()
            .apply {
              moduleName = "app"
              // The SDK runtime's stand-in declarations, as the app compiles against them.
              sourceRoots = listOf(dir.resolve("src"), File("stubs/sdk-runtime").absoluteFile)
              jvmTarget = "17"
              languageVersion = "2.2"
              apiVersion = "2.2"
              jdkHome = File(System.getProperty("java.home"))
              // Options are handed to the processor as given, such as aetherDeps in the test.
              processorOptions = options
              projectBaseDir = dir
              outputBaseDir = dir.resolve("out")
              cachesDir = dir.resolve("caches")
              classOutputDir = dir.resolve("out/classes")
              kotlinOutputDir = dir.resolve("out/kotlin")
              javaOutputDir = dir.resolve("out/java")
              resourceOutputDir = dir.resolve("out/resources")
            }
            .build()
    // Every provider registered for SymbolProcessorProvider on the test classpath is run, not only
    // the one under test.
    val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
    assertEquals(
        KotlinSymbolProcessing.ExitCode.OK,
        KotlinSymbolProcessing(config, providers, CommandLineKSPLogger()).execute())
    // The JSON is read from a fixed name under resourceOutputDir.
    return JsonParser.parseString(dir.resolve("out/resources/custom_components.json").readText())
        .asJsonObject
  }

  @Test
  fun `components become schema JSON merged with the aether deps`() {
    // Lamp mixes three supported attributes, a UUID attribute and a plain val. The expected JSON
    // lists only brightness, mode and schedule, so the UUID attribute and the non-delegated
    // property are dropped. Unused is never referenced by an attribute and is absent from enums.
    dir.write(
        "src/app/Lamp.kt",
        """
        package app
        import com.meta.spatial.core.*
        import java.util.UUID
        enum class Mode { ON, OFF }
        enum class Unused { A }
        /** A lamp */
        class Lamp : ComponentBase() {
          /** How bright */
          var brightness by FloatAttribute("bright_key", 1, this, 1f)
          var mode by EnumAttribute("mode", 2, this, Mode::class.java, Mode.ON)
          var schedule by ExperimentalMapAttribute<Int, Vector3>("schedule", 3, this)
          var id by UUIDAttribute("id", 4, this, UUID.randomUUID())
          val notAnAttribute = 3
        }
        """
            .trimIndent())
    // Transform is a ComponentBase in com.meta.spatial.toolkit, yet it is absent from the expected
    // components, so components in that package are left out.
    dir.write(
        "src/toolkit/Transform.kt",
        "package com.meta.spatial.toolkit\nimport com.meta.spatial.core.*\n" +
            "class Transform : ComponentBase() { var x by FloatAttribute(\"x\", 1, this, 0f) }\n")
    dir.write(
        "dep/cosmo/components.json",
        """{"components": [{"name": "dep.Grab", "attributes": []}],
           "enums": [{"name": "dep.Kind", "values": ["A"]}]}""")

    // aetherDeps is split on semicolons: the missing folder is passed over without failing, and
    // dep/cosmo/components.json is merged after the app's own entries.
    val json = runKsp(mapOf("aetherDeps" to "${dir.resolve("missing")};${dir.resolve("dep")}"))

    val components = json.getAsJsonArray("components").map { it.asJsonObject }
    assertEquals(listOf("app.Lamp", "dep.Grab"), components.map { it.get("name").asString })
    val lamp = components[0]
    // KDoc text keeps a trailing space, so "A lamp" comes out as "A lamp ".
    assertEquals("A lamp ", lamp.get("description").asString)
    // An attribute with no KDoc gets no description key; a Map attribute names its key and value
    // types in innerTypes, and an enum attribute is typed by the enum's qualified name.
    assertEquals(
        JsonParser.parseString(
            """[
              {"name": "brightness", "keyString": "bright_key", "type": {"attributeType": "Float"},
               "description": "How bright "},
              {"name": "mode", "keyString": "mode", "type": {"attributeType": "app.Mode"}},
              {"name": "schedule", "keyString": "schedule",
               "type": {"attributeType": "Map", "innerTypes": ["Int", "Vector3"]}}
            ]"""),
        lamp.get("attributes"))
    assertEquals(
        JsonParser.parseString(
            """[{"name": "app.Mode", "values": ["ON", "OFF"]}, {"name": "dep.Kind", "values": ["A"]}]"""),
        json.get("enums"))
  }
}
