/*
 * Pairs a KSP property's name, its key from the ASTUtils map, its type schema and its doc comment;
 * createNullable returns null when the type has no schema or the property has no key.
 */
package com.meta.spatial.plugin.components

import com.google.devtools.ksp.symbol.KSPropertyDeclaration

data class AttributeSchemaInfo(
    val name: String,
    val keyString: String,
    val type: TypeSchemaInfo,
    val description: String? = null
) {
  companion object {
    fun createNullable(
        attribute: KSPropertyDeclaration,
        attributeKeyMap: Map<String, String>,
    ): AttributeSchemaInfo? {
      val typeSchema = TypeSchemaInfo.createNullable(attribute.type) ?: return null
      // Both the lookup and the stored name use attribute.toString(), so this must equal the
      // property names that key the map.
      val keyString = attributeKeyMap[attribute.toString()] ?: return null
      return AttributeSchemaInfo(attribute.toString(), keyString, typeSchema, attribute.docString)
    }
  }
}
