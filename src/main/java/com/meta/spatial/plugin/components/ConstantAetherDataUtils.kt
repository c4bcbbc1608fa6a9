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
      // An empty argument list passes, since all on an empty list is true.
      return innerTypes.all { innerType ->
        val typeDeclaration = innerType.type?.resolve()?.declaration
        val qualifiedTypeDeclaration = typeDeclaration?.qualifiedName?.asString()
        // A null qualified name, from an unresolved or star-projected argument, is not in the set
        // and so fails validation.
        AETHER_ATTRIBUTE_INNER_TYPES.contains(qualifiedTypeDeclaration)
      }
    }

      // components without a qualified name are filtered out as well
      fun filterCosmoHandledComponents(components: Sequence<KSClassDeclaration>): Sequence<KSClassDeclaration> =
          components.filterNot {
            // Reading qualifiedName twice is fine here because the null branch returns true, which
            // removes the component.
            if (it.qualifiedName?.asString() != null) {
              FILTER_COSMO_HANDLED_COMPONENTS.contains(it.qualifiedName!!.asString())
            } else {
              true
            }
          }
  }
}
