/*
 * Holds one attribute's type, plus optional default, description, key and value types, and
 * identifier strings.
 */
package com.meta.spatial.plugin.schematizedcomponents

data class AttributeData(
    val type: AttributeType,
    val defaultValue: String? = null,
    val description: String? = null,
    val keyType: String? = null,
    val valueType: String? = null,
    val customId: String? = null,
    val customStringName: String? = null,
)
