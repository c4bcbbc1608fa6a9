/*
 * Lists the sixteen kinds of value an AttributeData can declare as its type.
 */
package com.meta.spatial.plugin.schematizedcomponents

enum class AttributeType {
    INT,
    LONG,
    FLOAT,
    STRING,
    BOOLEAN,
    ENUM,
    UUID,
    URI,
    VECTOR2,
    VECTOR3,
    VECTOR4,
    COLOR4,
    POSE,
    MAP,
    ENTITY,
    TIME,
}
