package com.example.lamps

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ExperimentalMapAttribute
import com.meta.spatial.core.UUIDAttribute
import java.util.UUID

/** Flashes on a schedule. */
class Beacon(id: UUID = UUID.randomUUID()) : ComponentBase() {
  /** Brightness by hour */
  var schedule by ExperimentalMapAttribute<Int, Float>("schedule", 4, this)
  // UUID is not a type the component schema supports, so this one is left out.
  var beaconId by UUIDAttribute("beaconId", 5, this, id)
}
