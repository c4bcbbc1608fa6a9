/*
 * Holds the sets of allowed attribute types and the components to skip, plus helpers that read
 * them. The short-hand map is built from the inner, map and tuple sets, so a type added to one of
 * those sets gets a short form without other changes. One helper checks that every type argument
 * resolves to an allowed inner type. Another drops listed or unqualified components from a
 * sequence.
 */
package com.meta.spatial.plugin.components

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSTypeArgument

class ConstantAetherDataUtils {
  companion object {
    // gets the short hand type if it exists, otherwise returns the type
    // ex. "kotlin.Int" -> "Int", "kotlin.collections.Map" -> "Map"
    fun getOrDefaultShortHandType(type: String): String {
      return AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND.getOrDefault(type, type)
    }

    fun validateInnerTypesAreAetherTypes(innerTypes: List<KSTypeArgument>): Boolean {
      // all() returns true for an empty argument list. An argument with no type, such as a star
      // projection, resolves to a null name, which is not in the set, so it fails the check.
      return innerTypes.all { innerType ->
        val typeDeclaration = innerType.type?.resolve()?.declaration
        val qualifiedTypeDeclaration = typeDeclaration?.qualifiedName?.asString()
        AETHER_ATTRIBUTE_INNER_TYPES.contains(qualifiedTypeDeclaration)
      }
    }

      // components without a qualified name are filtered out as well
      fun filterCosmoHandledComponents(components: Sequence<KSClassDeclaration>): Sequence<KSClassDeclaration> =
          components.filterNot {
            if (it.qualifiedName?.asString() != null) {
              FILTER_COSMO_HANDLED_COMPONENTS.contains(it.qualifiedName!!.asString())
            } else {
              // filterNot removes an element whenever this lambda returns true.
              true
            }
          }
  }
}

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
 * For example, "com.meta.spatial.core.Vector3" maps to "Vector3", "kotlin.collections.HashMap"
 * maps to "Map", and "kotlin.Array" maps to "Tuple".
 */
val AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND =
    (AETHER_ATTRIBUTE_INNER_TYPES.map { it to it.substringAfterLast('.') } +
            SUPPORTED_MAP_TYPES.map { it to "Map" } +
            SUPPORTED_TUPLE_TYPES.map { it to "Tuple" }).toMap()

/**
 * Matched against exact fully-qualified names, so a renamed or moved class no longer matches.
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
