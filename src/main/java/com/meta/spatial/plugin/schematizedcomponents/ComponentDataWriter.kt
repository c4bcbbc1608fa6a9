package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

class ComponentDataWriter(
    val packageName: String,
    val componentDataProcessor: ComponentDataProcessor
) {
  val outputString = StringBuilder()

  fun writeComponentData(path: String): String {
    markAsGeneratedFile()
    generateLicense()
    generatePackageName()
    generateImports()
    generateDescription()
    generateConstructor()
    generateAttributes()
    generateTypeId()
    generateCompanion()
    if (componentDataProcessor.code.isNotEmpty()) {
      outputString.append(componentDataProcessor.code + "\n")
    }
    generateCompanionObject()
    outputString.append("}\n")
    val outputAsString = outputString.toString()
    File(path, "${componentDataProcessor.className}.kt").writeText(outputAsString)
    return outputAsString
  }

  private fun markAsGeneratedFile() {
    outputString.append("// @generated\n")
  }

  private fun generateLicense() {
    if (packageName.startsWith("com.meta.spatial")) {
      outputString.append("$META_LICENSE\n\n")
    }
  }

  private fun generatePackageName() {
    outputString.append("package $packageName\n\n")
  }

  private fun generateImports() {
    val imports = componentDataProcessor.imports.toList().sorted()
    imports.forEach { outputString.append("import $it\n") }
    outputString.append("import $SPATIAL_CORE.CB_EnableCaching\n")
    if (componentDataProcessor.extraImports.isNotEmpty()) {
      outputString.append(componentDataProcessor.extraImports + "\n")
    }
    outputString.append("\n")
  }

  private fun generateDescription() {
    if (componentDataProcessor.classDescription.isNotEmpty()) {
      outputString.append("/**\n")
      componentDataProcessor.classDescription.lines().forEach { line ->
        outputString.append(" * $line\n")
      }
      outputString.append(" */\n")
    }
  }

  private fun generateConstructor() {
    outputString.append("class ${componentDataProcessor.className}(\n")
    componentDataProcessor.params.forEach { outputString.append("    $it,\n") }
    outputString.append("): ComponentBase() {\n")
  }

  private fun generateAttributes() {
    outputString.append("\n")
    outputString.append("    override var cachable = CB_EnableCaching\n")

    componentDataProcessor.attributeDescriptions
        .zip(componentDataProcessor.attributes)
        .forEach { (description, attribute) ->
          if (description.isNotEmpty()) {
            val lines = description.lines()
            val lineBreakOrSpace = if (lines.size > 1) "\n" else " "
            outputString.append("    /**${lineBreakOrSpace}")
            lines.forEach { line ->
              if (lines.size > 1) {
                outputString.append("     * $line\n")
              } else {
                outputString.append(line)
              }
            }
            if (lines.size > 1) {
              outputString.append("     */\n")
            } else {
              outputString.append(" */\n")
            }
          }
          outputString.append("    $attribute\n")
        }
    outputString.append("\n")
  }

  private fun generateTypeId() {
    outputString.append("    override fun typeID(): Int {\n")
    outputString.append("        return ${componentDataProcessor.className}.id\n")
    outputString.append("    }\n\n")
  }

  private fun generateCompanion() {
    outputString.append("    override fun companion(): ComponentCompanion {\n")
    outputString.append("        return ${componentDataProcessor.className}.Companion\n")
    outputString.append("    }\n\n")

    outputString.append("    override fun companionUnsafe(): ComponentCompanion? {\n")
    outputString.append("        return ${componentDataProcessor.className}.Companion\n")
    outputString.append("    }\n\n")
  }

  private fun generateCompanionObject() {
    val resourceId = CommonUtils.camelToSnakeCase(componentDataProcessor.className)
    outputString.append("    companion object : ComponentCompanion {\n")
    outputString.append("        override val id = ${AttributeUtils.rIdPrefix}${resourceId}_class\n")
    outputString.append(
        "        val attributeTypeCounts_ = intArrayOf(${componentDataProcessor.numberOfInts}, ${componentDataProcessor.numberOfLongs}, ${componentDataProcessor.numberOfFloats}, ${componentDataProcessor.numberOfObjects})\n")
    outputString.append(
        "        val attributeKeys_ = intArrayOf(${componentDataProcessor.attributeKeyLines.joinToString(", ")})\n")
    outputString.append(
        "        val attributeTypes_ = intArrayOf(${componentDataProcessor.attributeTypeLines.joinToString(", ")})\n")
    outputString.append("        val enumClassesMap_ : Map<Int, Class<out Enum<*>>> = mapOf(\n")
    componentDataProcessor.attributeEnums.forEach { (k, v) ->
      outputString.append("           $k to $v,\n")
    }
    outputString.append("        )\n")
    outputString.append("        val keyStringToKeyIntMap_: Map<String, Int> = mapOf(\n")
    componentDataProcessor.attributeKeys.forEachIndexed { index, line ->
      outputString.append(
          "           \"$line\" to ${componentDataProcessor.attributeKeyLines[index]},\n")
    }
    outputString.append("        )\n")
    outputString.append(
        "        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(\n")
    componentDataProcessor.attributeKeyLines.forEachIndexed { index, line ->
      outputString.append(
          "           $line to Pair(${componentDataProcessor.attributeRegisteredAttributeTypeLines[index]}, \"${componentDataProcessor.attributeKeys[index]}\"),\n")
    }
    outputString.append("        )\n")
    outputString.append("        override fun attributeTypeCountAvailable(): Boolean {\n")
    outputString.append("            return true\n")
    outputString.append("        }\n")
    outputString.append("        override fun attributeTypeCounts(): IntArray {\n")
    outputString.append("            return attributeTypeCounts_\n")
    outputString.append("        }\n")
    outputString.append("        override fun attributeKeys(): IntArray {\n")
    outputString.append("            return attributeKeys_\n")
    outputString.append("        }\n")
    outputString.append("        override fun attributeTypes(): IntArray {\n")
    outputString.append("            return attributeTypes_\n")
    outputString.append("        }\n")
    outputString.append(
        "        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {\n")
    outputString.append("            return attrMetaData_\n")
    outputString.append("        }\n")
    outputString.append("        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {\n")
    outputString.append("            return enumClassesMap_\n")
    outputString.append("        }\n")
    outputString.append("        override fun keyStringToKeyIntMap(keyString: String): Int? {\n")
    outputString.append("          return keyStringToKeyIntMap_[keyString]\n")
    outputString.append("        }\n")
    if (componentDataProcessor.companionCode.isNotEmpty()) {
      outputString.append(componentDataProcessor.companionCode + "\n")
    }
    outputString.append(
        "        override val createDefaultInstance = { ${componentDataProcessor.className}() }\n\n")
    if (componentDataProcessor.dependents.isNotEmpty()) {
      val dependentsStr = componentDataProcessor.dependents.joinToString(", ") { "$it.id" }
      outputString.append("        override fun dependents(): Array<Int> {\n")
      outputString.append("            return arrayOf($dependentsStr)\n")
      outputString.append("        }\n")
    }
    componentDataProcessor.attributeIdLines.forEach {
      outputString.append("        $it\n")
    }
    componentDataProcessor.attributeDataLines.forEach {
      outputString.append("        $it\n")
    }
    outputString.append("    }\n")
  }
}
