package com.meta.spatial.plugin.schematizedcomponents

/**
 * Values are keyed by enum value name.
 */
internal data class EnumData(
    val name: String,
    val values: Map<String, EnumValueData>,
    val description: String? = null,
)
