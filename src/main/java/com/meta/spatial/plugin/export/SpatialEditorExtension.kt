/*
 * Holds the plugin's Spatial Editor settings: an optional CLI path plus nested export-item and
 * component-generation blocks. Each block is created once from the ObjectFactory and passed to an
 * Action, so build scripts can configure it inside a nested block.
 */
package com.meta.spatial.plugin.export

import com.meta.spatial.plugin.components.ComponentGenerationExtension
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class SpatialEditorExtension(
    objects: ObjectFactory,
) {
  val cliPath: Property<String> = objects.property(String::class.java)

  val exportItems: ExportItemsExtension = ExportItemsExtension(objects)

  val componentGeneration: ComponentGenerationExtension = ComponentGenerationExtension(objects)

  fun exportItems(action: Action<ExportItemsExtension>) {
    action.execute(exportItems)
  }

  fun componentGeneration(action: Action<ComponentGenerationExtension>) {
    action.execute(componentGeneration)
  }
}
