/*
 * Describes one component by class name, a mutable attribute map keyed by string, mutable
 * dependents and optional text.
 */
package com.meta.spatial.plugin.schematizedcomponents

data class ComponentData(
    val className: String,
    val attributes: MutableMap<String, AttributeData>,
    val dependents: MutableSet<String> = mutableSetOf(),
    val description: String? = null,
    val imports: String? = null,
    val code: String? = null,
    val companionCode: String? = null
)
