/*
 * Collects ID names in two sets, so duplicates collapse, and writes them as one Android id
 * resource file, values/ids.xml, under the given path, replacing any earlier content.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

class ResourceIdWriter(
    val attributeIds: MutableSet<String> = mutableSetOf<String>(),
    val componentClassIds: MutableSet<String> = mutableSetOf<String>()
) {
  fun write(path: String) {
    val resPath = "$path/values"
    val outputString = StringBuilder()
    outputString.append("""<?xml version="1.0" encoding="utf-8" ?>""" + "\n")
    outputString.append("<resources>\n")
    // Class IDs come first, converted to snake case with a _class suffix; attribute IDs follow
    // unchanged, both in insertion order.
    componentClassIds.forEach { componentClassId ->
      val snakeCaseComponentClassId = CommonUtils.camelToSnakeCase(componentClassId)
      outputString.append("""  <item type="id" name="${snakeCaseComponentClassId}_class" />""")
      outputString.append("\n")
    }

    attributeIds.forEach { attributeId ->
      outputString.append("""  <item type="id" name="$attributeId" />""")
      outputString.append("\n")
    }

    outputString.append("</resources>\n")

    if (!File(resPath).exists()) {
      File(resPath).mkdirs()
    }
    val file = File(resPath, "ids.xml")
    file.writeText(outputString.toString())
  }
}
