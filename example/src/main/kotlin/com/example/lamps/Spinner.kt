/*
 * Declares a component that holds a spin speed, axis and mode as attributes with ids 1 to 3, each
 * starting from the constructor argument of the same name.
 */
package com.example.lamps

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute

enum class SpinMode {
  STEADY,
  WOBBLE,
}

/** Spins its entity around an axis. */
class Spinner(
    speed: Float = 90f,
    axis: Vector3 = Vector3(0f, 1f, 0f),
    mode: SpinMode = SpinMode.STEADY,
) : ComponentBase() {
  /** Degrees per second */
  var speed by FloatAttribute("speed", 1, this, speed)
  /**
   * The stored key is spin_axis, not the property name.
   */
  var axis by Vector3Attribute("spin_axis", 2, this, axis)
  var mode by EnumAttribute("mode", 3, this, SpinMode::class.java, mode)
}
