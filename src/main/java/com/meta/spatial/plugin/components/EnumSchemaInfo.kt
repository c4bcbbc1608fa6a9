package com.meta.spatial.plugin.components

import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSClassDeclaration

/*
 * EnumSchemaInfo contains information about Enums found in components.
 */
data class EnumSchemaInfo(val name: String, val values: List<String>) {
  companion object {
    // Returns null when the enum has no qualified name
    fun createNullable(
        enumClass: KSClassDeclaration,
    ): EnumSchemaInfo? {
      val name = enumClass.qualifiedName?.asString() ?: return null
      // Only nested class declarations of kind ENUM_ENTRY count, so methods, properties and
      // companion objects are skipped. An enum with no entries yields an empty list.
      val values =
          enumClass
              .declarations
              .filterIsInstance<KSClassDeclaration>()
              .filter { it.classKind == ClassKind.ENUM_ENTRY }
              .map { it.simpleName.asString() }
              .toList()
      return EnumSchemaInfo(name, values)
    }
  }
}
