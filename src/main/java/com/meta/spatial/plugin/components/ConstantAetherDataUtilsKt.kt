@file:JvmName("ConstantAetherDataUtilsKt")

package com.meta.spatial.plugin.components

/**
 * "kotlin.Int?" shortens to "Int?", keeping the nullable marker.
 */
val AETHER_ATTRIBUTE_INNER_TYPES = setOf(
    "kotlin.Int", "kotlin.Float", "kotlin.Long", "kotlin.String", "kotlin.Boolean",
    // Vector2/3/4
    "com.meta.spatial.core.Vector2", "com.meta.spatial.core.Vector3", "com.meta.spatial.core.Vector4",
    // Pose, Entity, Time
    "com.meta.spatial.core.Pose",
    "com.meta.spatial.core.Entity",
    "com.meta.spatial.core.Time",
    "kotlin.Int?",
)


val SUPPORTED_MAP_TYPES = setOf(
    "kotlin.collections.HashMap",
    "kotlin.collections.Map",
    "kotlin.collections.MutableMap",
)

val SUPPORTED_TUPLE_TYPES = setOf(
    "kotlin.Array",
)

/**
 * Later entries win on duplicate keys, so map and tuple names override inner types if they ever
 * collide. Example: "com.meta.spatial.core.Vector3" maps to "Vector3",
 * "kotlin.collections.MutableMap" to "Map".
 */
val AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND =
    (AETHER_ATTRIBUTE_INNER_TYPES.map { it to it.substringAfterLast('.') } +
            SUPPORTED_MAP_TYPES.map { it to "Map" } +
            SUPPORTED_TUPLE_TYPES.map { it to "Tuple" }).toMap()

/**
 * Entries must be fully qualified names, since lookups compare against qualifiedName strings.
 */
val FILTER_COSMO_HANDLED_COMPONENTS = setOf(
    "com.meta.spatial.toolkit.Transform",
    "com.meta.spatial.toolkit.TransformParent",
    "com.meta.spatial.toolkit.Mesh",
    "com.meta.spatial.toolkit.Scale",
    "com.meta.spatial.toolkit.Named",
    "com.meta.spatial.toolkit.GLXF",
    "com.meta.spatial.toolkit.GLXFRoot",
    "com.meta.spatial.toolkit.MeshMaterialOverrides",
    "com.meta.spatial.toolkit.Material",
    "com.meta.spatial.toolkit.LoadScene",
    "com.meta.spatial.toolkit.Anchor"
)
