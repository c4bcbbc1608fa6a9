/*
 * Turns one ComponentData into the pieces of Kotlin source text that ComponentDataWriter assembles
 * into a component class. Everything is computed once in init, walking the attributes a single
 * time. Most per-attribute lists get exactly one entry per attribute in the same order, so index i
 * in attributeKeys, attributeKeyLines and attributeRegisteredAttributeTypeLines refers to the same
 * attribute. The writer pairs those lists by index. params is the exception: it only grows when a
 * parameter line is produced.
 */
package com.meta.spatial.plugin.schematizedcomponents

class ComponentDataProcessor(componentData: ComponentData) {
  val className: String = componentData.className
  /**
   * A set, so an import needed by several attributes is written once; the writer sorts it before
   * emitting.
   */
  val imports: MutableSet<String> =
      mutableSetOf(
          "$SPATIAL_CORE.ComponentBase",
          "$SPATIAL_CORE.ComponentCompanion",
          "$SPATIAL_CORE.AttributePrimitive",
          "$SPATIAL_CORE.RegisteredAttributeType"
      )
  /**
   * Missing optional text becomes empty, and the writer skips any empty section.
   */
  val classDescription: String = componentData.description ?: ""
  val extraImports = componentData.imports ?: ""
  val code: String = componentData.code ?: ""
  val companionCode: String = componentData.companionCode ?: ""
  val dependents: Set<String> = componentData.dependents
  val params = mutableListOf<String>()
  val attributeNames = mutableListOf<String>()
  val attributeDescriptions = mutableListOf<String>()
  val attributes = mutableListOf<String>()
  val attributeKeys = mutableListOf<String>()
  val attributeIds = mutableListOf<String>()
  val attributeRids = mutableListOf<String>()
  val attributeIdLines = mutableListOf<String>()
  val attributeDataLines = mutableListOf<String>()
  val attributeTypeLines = mutableListOf<String>()
  val attributeKeyLines = mutableListOf<String>()
  val attributeRegisteredAttributeTypeLines = mutableListOf<String>()
  val attributeEnums = mutableMapOf<String, String>()
  var numberOfInts = 0
  var numberOfLongs = 0
  var numberOfFloats = 0
  var numberOfObjects = 0

  init {
    // Each entry appends to the lists in this loop's order, so the generated arrays and maps
    // follow the attribute map's iteration order.
    componentData.attributes.forEach { (key, value) ->
      imports.addAll(AttributeUtils.generateImports(value.type, value.valueType))

      if (value.type == AttributeType.ENUM) {
        val defaultValue = value.defaultValue
        if (defaultValue != null) {
          // Only a qualified enum class name needs an import.
          val enumClassName = defaultValue.substringBeforeLast(".")
          val enumImportClassName =
              if (!enumClassName.contains(".")) {
                null
              } else {
                enumClassName
              }
          if (enumImportClassName != null) {
            imports.add(enumImportClassName)
          }
        }
      }

      val paramLine = AttributeUtils.generateParamLine(key, value.type, value.defaultValue)
      if (paramLine != null) {
        params.add(paramLine)
      }
      attributeDescriptions.add(value.description ?: "")
      // A custom string name replaces both the display name and the lookup key string.
      attributeNames.add(value.customStringName ?: AttributeUtils.generateAttributeName(key))
      attributeKeys.add(value.customStringName ?: key)
      attributes.add(
          AttributeUtils.generateAttributeLine(
              key,
              value.customStringName ?: key,
              className,
              value.type,
              value.defaultValue ?: "",
              value.keyType,
              value.valueType))
      attributeIds.add(AttributeUtils.generateAttributeId(componentData.className, key))
      attributeRids.add(AttributeUtils.generateAttributeRid(componentData.className, key))
      attributeIdLines.add(
          AttributeUtils.generateAttributeIdLine(componentData.className, key, value.customId))
      attributeDataLines.add(
          AttributeUtils.generateAttributeDataLine(
              key, value.type, value.keyType, value.valueType))
      // The key is the custom id when given, else the generated rid, as in the id line above, so
      // enum map keys match attributeKeys_.
      attributeKeyLines.add(
          value.customId ?: AttributeUtils.generateAttributeRid(componentData.className, key))
      attributeTypeLines.add("${AttributeUtils.generateAttributePrimitive(value.type)}.ordinal")
      attributeRegisteredAttributeTypeLines.add(
          AttributeUtils.generateRegisteredAttributeType(value.type))

      if (value.type == AttributeType.ENUM) {
        // Uses the same id expression as attributeKeyLines, so enumClassesMap_ and attributeKeys_
        // share keys.
        val rid =
            value.customId ?: AttributeUtils.generateAttributeRid(componentData.className, key)
        val enumClass = value.defaultValue ?: ""
        // Example: "com.x.Color.RED" becomes "com.x.Color::class.java".
        attributeEnums[rid] = "${enumClass.substringBeforeLast(".")}::class.java"
      }
      // Per-type slot totals; the writer emits them as attributeTypeCounts_ in the order ints,
      // longs, floats, objects.
      numberOfInts += AttributeUtils.countIntsFor(value.type)
      numberOfLongs += AttributeUtils.countLongsFor(value.type)
      numberOfFloats += AttributeUtils.countFloatsFor(value.type)
      numberOfObjects += AttributeUtils.countObjectsFor(value.type)
    }
  }
}
