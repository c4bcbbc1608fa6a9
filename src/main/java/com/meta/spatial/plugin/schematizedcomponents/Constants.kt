/*
 * Top-level string constants naming the schema's parts: the component and enum sections, each
 * supported attribute type and the keys inside an entry. It also holds a license comment line and
 * the core package name that code elsewhere can share.
 */
package com.meta.spatial.plugin.schematizedcomponents

val META_LICENSE = "// (c) Example Holdings Ltd. Confidential and proprietary."
val COMPONENT_SCHEMA = "ComponentSchema"
val PACKAGE_NAME = "packageName"
val COMPONENT = "Component"
val COMPONENT_DESCRIPTION = "Description"
val COMPONENT_CODE = "Code"
val COMPONENT_COMPANION_CODE = "CompanionCode"
val COMPONENT_IMPORTS = "Imports"
val COMPONENT_DEPENDENT = "Dependent"
val COMPONENT_CONSTRAINTS = "Constraints"
val ENUM = "Enum"
val ENUM_VALUE = "EnumValue"

/**
 * One name per attribute type. The map type's string keeps an Experimental prefix that its
 * constant name drops, so always compare against the constant rather than a literal.
 */
val INT_ATTRIBUTE = "IntAttribute"
val LONG_ATTRIBUTE = "LongAttribute"
val FLOAT_ATTRIBUTE = "FloatAttribute"
val STRING_ATTRIBUTE = "StringAttribute"
val BOOLEAN_ATTRIBUTE = "BooleanAttribute"
val ENUM_ATTRIBUTE = "EnumAttribute"
val UUID_ATTRIBUTE = "UUIDAttribute"
val URI_ATTRIBUTE = "URIAttribute"
val VECTOR2_ATTRIBUTE = "Vector2Attribute"
val VECTOR3_ATTRIBUTE = "Vector3Attribute"
val VECTOR4_ATTRIBUTE = "Vector4Attribute"
val COLOR4_ATTRIBUTE = "Color4Attribute"
val POSE_ATTRIBUTE = "PoseAttribute"
val MAP_ATTRIBUTE = "ExperimentalMapAttribute"
val ENTITY_ATTRIBUTE = "EntityAttribute"
val TIME_ATTRIBUTE = "TimeAttribute"

/**
 * Keys looked up on a single entry, such as its name, default value and description.
 */
val NAME = "name"
val VALUE = "value"
val CUSTOM_ID = "customId"
val CUSTOM_STRING_NAME = "customStringName"
val DEFAULT_VALUE = "defaultValue"
val DESCRIPTION = "description"
val KEY_TYPE = "keyType"
val VALUE_TYPE = "valueType"

/**
 * Package name of the core library.
 */
val SPATIAL_CORE = "com.meta.spatial.core"
