/*
 * Links each AttributeType to the same constant that ComponentSchemaParser compares element names
 * against when it reads an attribute of that type.
 */
package com.meta.spatial.plugin.schematizedcomponents

/**
 * Has one entry per AttributeType the parser dispatches, including MAP, so a type can be turned
 * back into its element name.
 */
val attributeTypeToKotlinType =
    mapOf(
        AttributeType.INT to INT_ATTRIBUTE,
        AttributeType.LONG to LONG_ATTRIBUTE,
        AttributeType.FLOAT to FLOAT_ATTRIBUTE,
        AttributeType.STRING to STRING_ATTRIBUTE,
        AttributeType.BOOLEAN to BOOLEAN_ATTRIBUTE,
        AttributeType.ENUM to ENUM_ATTRIBUTE,
        AttributeType.UUID to UUID_ATTRIBUTE,
        AttributeType.URI to URI_ATTRIBUTE,
        AttributeType.VECTOR2 to VECTOR2_ATTRIBUTE,
        AttributeType.VECTOR3 to VECTOR3_ATTRIBUTE,
        AttributeType.VECTOR4 to VECTOR4_ATTRIBUTE,
        AttributeType.COLOR4 to COLOR4_ATTRIBUTE,
        AttributeType.POSE to POSE_ATTRIBUTE,
        AttributeType.MAP to MAP_ATTRIBUTE,
        AttributeType.ENTITY to ENTITY_ATTRIBUTE,
        AttributeType.TIME to TIME_ATTRIBUTE,
    )
