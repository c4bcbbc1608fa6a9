/*
 * Turns attribute descriptions from a component schema into Kotlin source text for generated
 * component classes, one fragment per call: imports, a constructor parameter with its default, a
 * delegated property, id and data declarations, enum-constant names and per-type storage slot
 * counts. The fragments are tied together only by naming: for a property `x`, generateParamLine
 * declares `x`, generateAttributeIdLine declares `xId`, generateAttributeDataLine reads `xId`, and
 * generateAttributeLine reads both `x` and `className.xId`, so they must be emitted consistently
 * into one class. Default-value strings pass through private helpers that either convert them to
 * Kotlin expressions or throw IllegalArgumentException. The object holds no mutable state.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.util.UUID

object AttributeUtils {
  /**
   * Prefix for Android resource id references; generateAttributeRid puts it in front of the
   * generated id, and generateAttributeIdLine uses that unless a custom id is given.
   */
  const val rIdPrefix = "R.id."

  fun generateImports(attributeType: AttributeType, valueType: String?): List<String> {
    // Entries are added in order with no deduplication, so merging lists from several attributes
    // can repeat an import.
    val listOfImports = mutableListOf<String>()

    // Types with an entry in attributeTypeToKotlinType get both the attribute class and its
    // matching `...Data` class, which is the pair that generateAttributeLine and
    // generateAttributeDataLine refer to.
    val attributeTypeImport = attributeTypeToKotlinType[attributeType]
    if (attributeTypeImport != null) {
      listOfImports.add("$SPATIAL_CORE.$attributeTypeImport")
      listOfImports.add("$SPATIAL_CORE.${attributeTypeImport}Data")
    }

    // Second step adds imports for the value types that the generated default expressions and
    // signatures mention, e.g. POSE needs Vector3 and Quaternion because generateDefaultPose
    // builds `Pose(Vector3(...), Quaternion(...))`.
    if (attributeType == AttributeType.ENTITY) {
      listOfImports.add("$SPATIAL_CORE.Entity")
    } else if (attributeType == AttributeType.UUID) {
      listOfImports.add("java.util.UUID")
    } else if (attributeType == AttributeType.URI) {
      listOfImports.add("android.net.Uri")
    } else if (attributeType == AttributeType.POSE) {
      listOfImports.add("$SPATIAL_CORE.Pose")
      listOfImports.add("$SPATIAL_CORE.Vector3")
      listOfImports.add("$SPATIAL_CORE.Quaternion")
    } else if (attributeType == AttributeType.VECTOR2) {
      listOfImports.add("$SPATIAL_CORE.Vector2")
    } else if (attributeType == AttributeType.VECTOR3) {
      listOfImports.add("$SPATIAL_CORE.Vector3")
    } else if (attributeType == AttributeType.VECTOR4) {
      listOfImports.add("$SPATIAL_CORE.Vector4")
    } else if (attributeType == AttributeType.COLOR4) {
      listOfImports.add("$SPATIAL_CORE.Color4")
    } else if (attributeType == AttributeType.MAP) {
      // For maps only the value type is checked, and only these five names add an import; the key
      // type and any other value type add nothing.
      when (valueType) {
        "Pose" -> listOfImports.add("$SPATIAL_CORE.Pose")
        "UUID" -> listOfImports.add("java.util.UUID")
        "Vector2" -> listOfImports.add("$SPATIAL_CORE.Vector2")
        "Vector3" -> listOfImports.add("$SPATIAL_CORE.Vector3")
        "Vector4" -> listOfImports.add("$SPATIAL_CORE.Vector4")
      }
    }

    return listOfImports
  }

  fun generateParamLine(
      paramName: String,
      attributeType: AttributeType,
      defaultValue: String?,
  ): String? {
    // Returns the constructor parameter text for one attribute. MAP yields null because maps get
    // no constructor parameter, which matches generateAttributeLine passing no initial value for
    // MAP. ENTITY ignores defaultValue and always defaults to the null entity.
    return when (attributeType) {
      AttributeType.INT -> "$paramName: Int = ${getDefaultIntValue(defaultValue)}"
      AttributeType.LONG -> "$paramName: Long = ${getDefaultLongValue(defaultValue)}"
      AttributeType.FLOAT -> "$paramName: Float = ${getDefaultFloatValue(defaultValue)}"
      AttributeType.STRING -> "$paramName: String = \"${getDefaultStringValue(defaultValue)}\""
      AttributeType.BOOLEAN -> "$paramName: Boolean = ${getDefaultBooleanValue(defaultValue)}"
      // The type comes from the default itself: "Mode.ON" gives "mode: Mode = Mode.ON" through
      // getDefaultEnumValue, so an enum attribute with no default throws.
      AttributeType.ENUM -> "$paramName: ${getDefaultEnumValue(defaultValue)}"
      AttributeType.UUID -> "$paramName: UUID = ${getDefaultUuidValue(defaultValue)}"
      AttributeType.URI -> "$paramName: Uri = ${getDefaultUriValue(defaultValue)}"
      AttributeType.VECTOR2 -> "$paramName: Vector2 = ${generateDefaultVector2(defaultValue)}"
      AttributeType.VECTOR3 -> "$paramName: Vector3 = ${generateDefaultVector3(defaultValue)}"
      AttributeType.VECTOR4 -> "$paramName: Vector4 = ${generateDefaultVector4(defaultValue)}"
      AttributeType.COLOR4 -> "$paramName: Color4 = ${generateDefaultColor4(defaultValue)}"
      AttributeType.POSE -> "$paramName: Pose = ${generateDefaultPose(defaultValue)}"
      AttributeType.MAP -> null
      AttributeType.TIME -> "$paramName: Long = ${getDefaultTimeValue(defaultValue)}"
      AttributeType.ENTITY -> "$paramName: Entity = Entity.nullEntity()"
    }
  }

  fun generateAttributeName(propertyName: String): String {
    // Attribute names are the snake-case form of the property name, computed by
    // CommonUtils.camelToSnakeCase.
    return CommonUtils.camelToSnakeCase(propertyName)
  }

  /*
  Generates a delegated property line, e.g. `var name by IntAttribute("name", Component.nameId, this, name)`
  */
  fun generateAttributeLine(
      propertyName: String,
      dataPropertyName: String,
      className: String,
      attributeType: AttributeType,
      defaultValue: String,
      keyType: String? = null,
      valueType: String? = null,
  ): String {
    // Each branch produces the same delegate call shape: data name in quotes, the id read from
    // className, `this`, then the constructor parameter of the same name as the initial value.
    return when (attributeType) {
      AttributeType.INT ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.LONG ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.FLOAT ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.STRING ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.BOOLEAN ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      // defaultValue is used only here. The text before its last dot is taken as the enum class,
      // e.g. "Mode.ON" gives `Mode::class.java`, the same prefix getDefaultEnumValue uses for the
      // parameter type.
      AttributeType.ENUM ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, ${defaultValue.substringBeforeLast(".")}::class.java, $propertyName)"
      AttributeType.UUID ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.URI ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.VECTOR2 ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.VECTOR3 ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.VECTOR4 ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.COLOR4 ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.POSE ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      // Maps get explicit type arguments and no initial value, since generateParamLine produces no
      // parameter for them. A null keyType or valueType is written as the text "null".
      AttributeType.MAP ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}<${keyType}, ${valueType}>(\"$dataPropertyName\", ${className}.${propertyName}Id, this)"
      AttributeType.TIME ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
      AttributeType.ENTITY ->
          "var $propertyName by ${attributeTypeToKotlinType[attributeType]}(\"$dataPropertyName\", ${className}.${propertyName}Id, this, $propertyName)"
    }
  }

  fun generateAttributePrimitive(attributeType: AttributeType): String {
    // BOOLEAN and ENUM are stored as INT and COLOR4 as VECTOR4, which agrees with countIntsFor and
    // countFloatsFor.
    return when (attributeType) {
      AttributeType.INT -> "AttributePrimitive.INT"
      AttributeType.LONG -> "AttributePrimitive.LONG"
      AttributeType.FLOAT -> "AttributePrimitive.FLOAT"
      AttributeType.STRING -> "AttributePrimitive.STRING"
      AttributeType.BOOLEAN -> "AttributePrimitive.INT"
      AttributeType.ENUM -> "AttributePrimitive.INT"
      AttributeType.UUID -> "AttributePrimitive.UUID"
      AttributeType.URI -> "AttributePrimitive.URI"
      AttributeType.VECTOR2 -> "AttributePrimitive.VECTOR2"
      AttributeType.VECTOR3 -> "AttributePrimitive.VECTOR3"
      AttributeType.VECTOR4 -> "AttributePrimitive.VECTOR4"
      AttributeType.COLOR4 -> "AttributePrimitive.VECTOR4"
      AttributeType.POSE -> "AttributePrimitive.POSE"
      AttributeType.MAP -> "AttributePrimitive.MAP"
      AttributeType.TIME -> "AttributePrimitive.TIME"
      AttributeType.ENTITY -> "AttributePrimitive.ENTITY"
    }
  }

  fun generateRegisteredAttributeType(attributeType: AttributeType): String {
    // Unlike generateAttributePrimitive, COLOR4 keeps its own registered type here while BOOLEAN
    // and ENUM still map to INT.
    return when (attributeType) {
      AttributeType.INT -> "RegisteredAttributeType.INT"
      AttributeType.LONG -> "RegisteredAttributeType.LONG"
      AttributeType.FLOAT -> "RegisteredAttributeType.FLOAT"
      AttributeType.STRING -> "RegisteredAttributeType.STRING"
      AttributeType.BOOLEAN -> "RegisteredAttributeType.INT"
      AttributeType.ENUM -> "RegisteredAttributeType.INT"
      AttributeType.UUID -> "RegisteredAttributeType.UUID"
      AttributeType.URI -> "RegisteredAttributeType.URI"
      AttributeType.VECTOR2 -> "RegisteredAttributeType.VECTOR2"
      AttributeType.VECTOR3 -> "RegisteredAttributeType.VECTOR3"
      AttributeType.VECTOR4 -> "RegisteredAttributeType.VECTOR4"
      AttributeType.COLOR4 -> "RegisteredAttributeType.COLOR4"
      AttributeType.POSE -> "RegisteredAttributeType.POSE"
      AttributeType.MAP -> "RegisteredAttributeType.MAP"
      AttributeType.TIME -> "RegisteredAttributeType.TIME"
      AttributeType.ENTITY -> "RegisteredAttributeType.ENTITY"
    }
  }

  /**
   * The four count functions give how many int, long, float and object slots an attribute of each
   * type occupies. Every AttributeType is counted by exactly one of them, e.g. BOOLEAN is 1 int
   * and 0 of everything else.
   */
  fun countIntsFor(attributeType: AttributeType): Int {
    return when (attributeType) {
      AttributeType.INT -> 1
      AttributeType.BOOLEAN -> 1
      AttributeType.ENUM -> 1
      else -> 0
    }
  }

  fun countLongsFor(attributeType: AttributeType): Int {
    return when (attributeType) {
      AttributeType.LONG -> 1
      // A UUID takes two longs because its 128 bits split into two 64-bit halves, the same pair
      // getDefaultUuidValue accepts as "most,least".
      AttributeType.UUID -> 2
      AttributeType.TIME -> 1
      AttributeType.ENTITY -> 1
      else -> 0
    }
  }

  fun countFloatsFor(attributeType: AttributeType): Int {
    return when (attributeType) {
      AttributeType.FLOAT -> 1
      AttributeType.VECTOR2 -> 2
      AttributeType.VECTOR3 -> 3
      AttributeType.VECTOR4 -> 4
      AttributeType.COLOR4 -> 4
      // Seven floats: three for the position and four for the quaternion, the same split
      // generateDefaultPose applies to its seven parsed values.
      AttributeType.POSE -> 7
      else -> 0
    }
  }

  fun countObjectsFor(attributeType: AttributeType): Int {
    return when (attributeType) {
      AttributeType.STRING -> 1
      AttributeType.URI -> 1
      AttributeType.MAP -> 1
      else -> 0
    }
  }

  fun generateAttributeId(className: String, propertyName: String): String {
    val snakeCaseComponentClassName = CommonUtils.camelToSnakeCase(className)
    val snakeCasePropertyName = CommonUtils.camelToSnakeCase(propertyName)
    // Both parts are snake-cased and joined with one underscore, so the id is unique per class and
    // property pair only as far as those conversions keep different names apart.
    return "${snakeCaseComponentClassName}_${snakeCasePropertyName}"
  }

  fun generateAttributeRid(className: String, propertyName: String): String {
    return "$rIdPrefix${generateAttributeId(className, propertyName)}"
  }

  fun generateAttributeIdLine(
      className: String,
      propertyName: String,
      customId: String? = null,
  ): String {
    // A custom id is inserted verbatim as the right-hand side, without the R.id. prefix or any
    // check.
    if (customId != null) {
      return "val ${propertyName}Id = ${customId}"
    }
    return "val ${propertyName}Id = ${generateAttributeRid(className, propertyName)}"
  }

  fun generateAttributeDataLine(
      propertyName: String,
      attributeType: AttributeType,
      keyType: String? = null,
      valueType: String? = null,
  ): String {
    if (attributeType == AttributeType.MAP) {
      // Reads `${propertyName}Id`, so the line from generateAttributeIdLine must be emitted in the
      // same scope first.
      return "val ${propertyName}Data = ${attributeTypeToKotlinType[attributeType]}Data<$keyType, $valueType>(${propertyName}Id)"
    }
    return "val ${propertyName}Data = ${attributeTypeToKotlinType[attributeType]}Data(${propertyName}Id)"
  }

  private fun getDefaultIntValue(input: String?): String {
    // The numeric and boolean helpers share one rule: null gives a typed zero or false literal, an
    // empty string throws, and any other string is returned verbatim without parsing.
    if (input == null) {
      return "0"
    }
    if (input == "") {
      throw IllegalArgumentException("Invalid Int defaultValue: $input")
    }
    return input
  }

  private fun getDefaultStringValue(input: String?): String {
    // Null becomes an empty string. generateParamLine wraps the result in quotes without escaping
    // any characters inside it.
    return input ?: ""
  }

  private fun getDefaultLongValue(input: String?): String {
    if (input == null) {
      return "0L"
    }
    if (input == "") {
      throw IllegalArgumentException("Invalid Long defaultValue: $input")
    }
    return input
  }

  private fun getDefaultFloatValue(input: String?): String {
    if (input == null) {
      return "0.0f"
    }
    if (input == "") {
      throw IllegalArgumentException("Invalid Float defaultValue: $input")
    }
    return input
  }

  private fun getDefaultBooleanValue(input: String?): String {
    if (input == null) {
      return "false"
    }
    if (input == "") {
      throw IllegalArgumentException("Invalid Boolean defaultValue: $input")
    }
    return input
  }

  private fun getDefaultEnumValue(input: String?): String {
    // Unlike the other helpers, null is rejected because the enum type can only be read from the
    // default. Without a dot, substringBeforeLast returns the whole string, so "ON" gives "ON =
    // ON".
    if (input == null) {
      throw IllegalArgumentException("Invalid Enum defaultValue: $input")
    }
    return "${input.substringBeforeLast(".")} = $input"
  }

  private fun getDefaultTimeValue(input: String?): String {
    if (input == null) {
      return "0L"
    }
    if (input == "") {
      throw IllegalArgumentException("Invalid Time defaultValue: $input")
    }
    return input
  }

  private fun getDefaultUuidValue(input: String?): String =
      when {
        // A null default becomes a randomUUID() call, which the generated default parameter
        // evaluates on each construction.
        input == null -> "UUID.randomUUID()"
        // Canonical UUID text is tried before the long-pair form.
        isValidUUID(input) -> "UUID.fromString(\"$input\")"
        // Example: "12L, 34" is split, trimmed and stripped of suffixes to 12 and 34, giving
        // "UUID(12L, 34L)". The destructuring into two values holds because isValidLongPair
        // already required exactly two parseable parts.
        isValidLongPair(input) -> {
          // Accepts "most,least" with optional L/l suffixes on each part
          val (a, b) =
              input.split(",").map { it.trim().removeSuffix("L").removeSuffix("l").toLong() }
          "UUID(${a}L, ${b}L)"
        }
        else -> throw IllegalArgumentException("Invalid UUID defaultValue: $input")
      }

  private fun isValidLongPair(input: String): Boolean =
      input.split(",").let { parts ->
        when {
          // Inputs with no comma or with more than one comma are rejected before any parsing.
          parts.size != 2 -> false
          else ->
              try {
                parts[0].trim().removeSuffix("L").removeSuffix("l").toLong()
                parts[1].trim().removeSuffix("L").removeSuffix("l").toLong()
                true
              } catch (e: NumberFormatException) {
                false
              }
        }
      }

  private fun isValidUUID(input: String): Boolean {
    // UUID.fromString throws IllegalArgumentException on malformed text, which becomes false here.
    try {
      UUID.fromString(input)
    } catch (e: IllegalArgumentException) {
      return false
    }
    return true
  }

  private fun getDefaultUriValue(input: String?): String =
      when {
        input == null -> "Uri.EMPTY"
        isValidURI(input) -> "Uri.parse(\"$input\")"
        else -> throw IllegalArgumentException("Invalid URI defaultValue: $input")
      }

  private fun isValidURI(input: String): Boolean = true

  private fun generateDefaultPose(defaultValue: String?): String {
    // Any failure inside, including a wrong value count from parseValues, is rewrapped as
    // IllegalArgumentException naming the Pose default and keeping the cause.
    return try {
      if (defaultValue == null) {
        return "Pose()"
      }
      // Example: "1,2,3,0,0,0,1" puts 1, 2 and 3 into the Vector3 and 0, 0, 0 and 1 into the
      // Quaternion, each after toFloatString.
      val values = parseValues(defaultValue, 7)
      val vector3 = "Vector3(${values[0]}, ${values[1]}, ${values[2]})"
      val quaternion = "Quaternion(${values[3]}, ${values[4]}, ${values[5]}, ${values[6]})"
      "Pose($vector3, $quaternion)"
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Pose defaultValue: $defaultValue", e)
    }
  }

  private fun generateDefaultVector2(defaultValue: String?): String {
    return try {
      if (defaultValue == null) {
        return "Vector2(0.0f, 0.0f)"
      }
      // Same pattern as the other vector helpers: null gives zero components, otherwise the comma
      // list must have exactly the component count.
      val values = parseValues(defaultValue, 2)
      "Vector2(${values[0]}, ${values[1]})"
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Vector2 defaultValue: $defaultValue", e)
    }
  }

  private fun generateDefaultVector3(defaultValue: String?): String {
    return try {
      if (defaultValue == null) {
        return "Vector3(0.0f, 0.0f, 0.0f)"
      }
      val values = parseValues(defaultValue, 3)
      "Vector3(${values[0]}, ${values[1]}, ${values[2]})"
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Vector3 defaultValue: $defaultValue", e)
    }
  }

  private fun generateDefaultVector4(defaultValue: String?): String {
    return try {
      if (defaultValue == null) {
        return "Vector4(0.0f, 0.0f, 0.0f, 0.0f)"
      }
      val values = parseValues(defaultValue, 4)
      "Vector4(${values[0]}, ${values[1]}, ${values[2]}, ${values[3]})"
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Vector4 defaultValue: $defaultValue", e)
    }
  }

  private fun generateDefaultColor4(defaultValue: String?): String {
    return try {
      if (defaultValue == null) {
        return "Color4()"
      }
      // A '#' anywhere selects hex parsing, while hexToColor4 strips it only from the front, so
      // "FF#000" fails when "#0" is parsed as hex.
      val isHexValue = defaultValue.contains("#")
      val values = if (isHexValue) hexToColor4(defaultValue) else parseValues(defaultValue, 4)
      "Color4(${values[0]}, ${values[1]}, ${values[2]}, ${values[3]})"
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Color4 defaultValue: $defaultValue", e)
    }
  }

  private fun parseValues(defaultValue: String, expectedSize: Int): List<String> {
    // Splits on commas only and applies toFloatString to each part, so the result keeps the input
    // order.
    val values = defaultValue.split(",").map { it.toFloatString() }
    // A count mismatch throws, and each generateDefault caller wraps it with its own type name.
    return if (values.size == expectedSize) values
    else throw IllegalArgumentException("Invalid defaultValue: $defaultValue")
  }

  private fun hexToColor4(hexString: String): List<String> {
    val cleanedHex = hexString.removePrefix("#")
    // Each channel is two hex digits. Input shorter than six digits fails in substring, and
    // generateDefaultColor4 rewraps that exception.
    val r = cleanedHex.substring(0, 2).toInt(16)
    val g = cleanedHex.substring(2, 4).toInt(16)
    val b = cleanedHex.substring(4, 6).toInt(16)
    val a =
        when (cleanedHex.length) {
          // Six digits mean an opaque color, so alpha is 255. Eight digits read alpha from the
          // last pair, and any other length throws.
          6 -> 255
          8 -> cleanedHex.substring(6, 8).toInt(16)
          else -> throw IllegalArgumentException("Invalid hex color format: $hexString")
        }
    // Channels are normalized to the 0..1 range, e.g. "#FF8000" gives 255/255f = 1.0, 128/255f ≈
    // 0.5019608, 0.0 and alpha 1.0, each then passed through toFloatString.
    return listOf(
        (r / 255f).toString().toFloatString(),
        (g / 255f).toString().toFloatString(),
        (b / 255f).toString().toFloatString(),
        (a / 255f).toString().toFloatString(),
    )
  }
}
