// Stand-in for the Spatial SDK runtime (com.meta.spatial.core), which can't be had here: only the
// declarations that example/src/main/kotlin uses, so that KSP can resolve its components. Each
// attribute delegate keeps its value in memory.
package com.meta.spatial.core

import java.util.UUID
import kotlin.reflect.KProperty

abstract class ComponentBase

data class Vector3(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f)

open class Attribute<T>(val key: String, val id: Int, val owner: ComponentBase, var value: T) {
  operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

  operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) {
    value = newValue
  }
}

class FloatAttribute(key: String, id: Int, owner: ComponentBase, value: Float) :
    Attribute<Float>(key, id, owner, value)

class Vector3Attribute(key: String, id: Int, owner: ComponentBase, value: Vector3) :
    Attribute<Vector3>(key, id, owner, value)

class UUIDAttribute(key: String, id: Int, owner: ComponentBase, value: UUID) :
    Attribute<UUID>(key, id, owner, value)

class EnumAttribute<T : Enum<T>>(
    key: String,
    id: Int,
    owner: ComponentBase,
    enumClass: Class<T>,
    value: T,
) : Attribute<T>(key, id, owner, value)

class ExperimentalMapAttribute<K, V>(key: String, id: Int, owner: ComponentBase) :
    Attribute<Map<K, V>>(key, id, owner, emptyMap())
