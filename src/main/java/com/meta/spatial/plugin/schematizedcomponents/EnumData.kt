/*
 * Parsed enum: name, mutable map of value data, optional description.
 */
package com.meta.spatial.plugin.schematizedcomponents

data class EnumData(
    val name: String,
    val values: MutableMap<String, EnumValueData>,
    val description: String? = null,
)
