/*
 * Turns a parsed schema into generated sources. EnumWriter writes each enum, and
 * ComponentDataWriter writes each component after ComponentDataProcessor has processed it. The
 * attribute ids and class names found along the way are added to the shared ResourceIdWriter for
 * the caller to write out afterwards.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

object ComponentSchemaWriter {

  fun generateComponentSchema(componentSchemaParser: ComponentSchemaParser, resourceIdWriter: ResourceIdWriter, sourceOutputPath: String) {
    val sourceOutput = File(sourceOutputPath)
    sourceOutput.mkdirs()

    for ((enumName, enumData) in componentSchemaParser.enumSchema) {
      // packageName must be set on the parser; the `!!` throws only when at least one enum or
      // component exists.
      val packageName = componentSchemaParser.packageName!!
      EnumWriter.write(sourceOutputPath, packageName, enumName, enumData)
    }

    for ((_, componentData) in componentSchemaParser.componentSchema) {
      val componentDataProcessor = ComponentDataProcessor(componentData)
      val packageName = componentSchemaParser.packageName!!
      val componentDataWriter = ComponentDataWriter(packageName, componentDataProcessor)
      componentDataWriter.writeComponentData(sourceOutputPath)

      resourceIdWriter.attributeIds.addAll(componentDataProcessor.attributeIds)
      resourceIdWriter.componentClassIds.add(componentData.className)
    }
  }
}
