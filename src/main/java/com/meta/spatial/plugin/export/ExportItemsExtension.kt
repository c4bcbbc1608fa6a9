package com.meta.spatial.plugin.export

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory

// set the extension for this plugin, allowing dynamic addition of items
open class ExportItemsExtension @Suppress("unused") constructor(private val objects: ObjectFactory) {
  var items: MutableList<SpatialEditorExportItemExtension> = mutableListOf()

  /**
   * Each call builds a fresh item, lets the build script configure it, then appends it; order of
   * calls is kept.
   */
  fun item(action: Action<SpatialEditorExportItemExtension>) {
    val item = SpatialEditorExportItemExtension(objects)
    action.execute(item)
    items.add(item)
  }
}
