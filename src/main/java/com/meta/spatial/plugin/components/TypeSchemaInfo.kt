/*
 * Turns a KSP type reference into a schema entry: a short-hand attribute type plus optional
 * short-hand names for its type arguments. It returns null unless the type is a key of
 * AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND or ComponentProcessor.enumsMap and its arguments pass
 * ConstantAetherDataUtils.validateInnerTypesAreAetherTypes. An accepted enum type is also added to
 * ComponentProcessor.componentUsedEnums as a side effect.
 */
package com.meta.spatial.plugin.components

import com.google.devtools.ksp.symbol.KSTypeReference

data class TypeSchemaInfo(val attributeType: String, val innerTypes: List<String>?) {
  companion object {
    fun createNullable(typeReference: KSTypeReference): TypeSchemaInfo? {
      // If the type contains type arguments, e.g. vector<string>, vector<int>, etc.
      // map each inner type to its short-hand name to format it out later.
      val type = typeReference.resolve()
      val innerTypes = type.arguments
      // A declaration with no qualified name, such as a local class, yields null before any check
      // runs.
      val qualifiedName = type.declaration.qualifiedName ?: return null
      val typeName = qualifiedName.asString()

      if (validateTypeIsAetherTypeOrEnum(typeName) &&
          ConstantAetherDataUtils.validateInnerTypesAreAetherTypes(innerTypes)) {
        // The enum is registered only after validation passes, so a rejected type never adds to
        // componentUsedEnums.
        registerAsUsedIfEnumType(typeName)
        val attributeType = ConstantAetherDataUtils.getOrDefaultShortHandType(typeName)

        // A non-generic type gets null rather than an empty list. Each argument is looked up with
        // getValue, which throws if its qualified name is not a key of
        // AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND.
        val innerTypesList =
            if (innerTypes.isEmpty()) null
            else
                innerTypes.map { innerType ->
                  AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND.getValue(
                      innerType.type!!.resolve().declaration.qualifiedName!!.asString())
                }

        return TypeSchemaInfo(attributeType, innerTypesList)
      }
      return null
    }

    private fun validateTypeIsAetherTypeOrEnum(qualifiedName: String): Boolean {
      return AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND.containsKey(qualifiedName) ||
          ComponentProcessor.enumsMap.containsKey(qualifiedName)
    }

    private fun registerAsUsedIfEnumType(qualifiedName: String) {
      if (ComponentProcessor.enumsMap.containsKey(qualifiedName)) {
        ComponentProcessor.componentUsedEnums.add(ComponentProcessor.enumsMap[qualifiedName]!!)
      }
    }
  }
}
