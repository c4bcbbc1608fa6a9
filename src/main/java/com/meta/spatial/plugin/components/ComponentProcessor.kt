/*
 * Collects component schemas from sources compiled with KSP and writes them, with enum schemas, to
 * one pretty-printed custom_components.json. Each process round rebuilds the companion's enumsMap
 * from every enum class. It also adds a ComponentSchemaInfo for each class whose direct supertype
 * is com.meta.spatial.core.ComponentBase, after ConstantAetherDataUtils filters the list. finish
 * then merges components and enums read from the dependency directories named in the aetherDeps
 * option, and writes the result. enumsMap is lateinit, so reading it before the first process call
 * throws.
 */
package com.meta.spatial.plugin.components

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.File

class ComponentProcessor(
    private val codeGenerator: CodeGenerator,
    private val options: Map<String, String>,
) : SymbolProcessor {
  // component schemas collected from sources and aether dependencies
  private val components: MutableSet<ComponentSchemaInfo> = mutableSetOf()

  companion object {
    // map of enumName -> EnumSchemaInfo
    lateinit var enumsMap: Map<String, EnumSchemaInfo>
    val componentUsedEnums: MutableSet<EnumSchemaInfo> = mutableSetOf()
  }

  override fun process(resolver: Resolver): List<KSAnnotated> {
    // Reassigned on every round, not merged; if two enums share a name, associateBy keeps the last
    // one.
    enumsMap =
        resolver
            .getAllFiles()
            .flatMap { it.declarations }
            .filterIsInstance<KSClassDeclaration>()
            .filter { it.classKind == ClassKind.ENUM_CLASS }
            .mapNotNull { EnumSchemaInfo.createNullable(it) }
            .associateBy { it.name }

    val componentsList =
        resolver
            .getAllFiles()
            .flatMap { it.declarations }
            .filterIsInstance<KSClassDeclaration>()
            .filter { ksClass ->
              ksClass.superTypes.any { ksType ->
                ksType.resolve().declaration.qualifiedName?.asString() ==
                    "com.meta.spatial.core.ComponentBase"
              }
            }

    val filteredComponentsList =
        ConstantAetherDataUtils.filterCosmoHandledComponents(componentsList)
    components.addAll(filteredComponentsList.map { ComponentSchemaInfo(it) })
    // Returning an empty list defers no symbols to a later round.
    return emptyList()
  }

  override fun finish() {
    val gson = GsonBuilder().setPrettyPrinting().create()

    if (options.containsKey("aetherDeps")) {
      // For example, "libA;libB" yields two directories, read as libA/cosmo/components.json and
      // libB/cosmo/components.json.
      val aetherDeps = options["aetherDeps"]!!.split(";")
      aetherDeps.forEach { aetherDep ->
        val aetherDepComponentsFile = File(aetherDep + "/cosmo/components.json")
        // A dependency without this file is skipped silently.
        if (aetherDepComponentsFile.exists()) {
          val aetherDepJson = JsonParser.parseString(aetherDepComponentsFile.readText()).asJsonObject
          val aetherDepComponents =
              aetherDepJson.getAsJsonArray("components").map {
                gson.fromJson(it, ComponentSchemaInfo::class.java)
              }
          val aetherDepEnums =
              aetherDepJson.getAsJsonArray("enums").map {
                gson.fromJson(it, EnumSchemaInfo::class.java)
              }
          components.addAll(aetherDepComponents)
          componentUsedEnums.addAll(aetherDepEnums)
        }
      }
    }

    // writing a JSON serializing the component info
    val outputMap = mutableMapOf("components" to components, "enums" to componentUsedEnums)
    val json = gson.toJson(outputMap)
    val file =
        codeGenerator.createNewFile(Dependencies.ALL_FILES, "", "custom_components", "json")
    file.bufferedWriter().use { it.write(json) }
  }
}
