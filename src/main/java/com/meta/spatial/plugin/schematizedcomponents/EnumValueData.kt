/*
 * Holds one enum constant's name and its optional doc description.
 */
package com.meta.spatial.plugin.schematizedcomponents

data class EnumValueData(val enumConstant: String, val description: String? = null)
