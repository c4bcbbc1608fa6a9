/*
 * Holds the paths for one export item. ExportItemsExtension.item creates and configures one of
 * these on each call, and each field starts as an unset property from ObjectFactory.
 */
package com.meta.spatial.plugin.export

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory

// Class to store the export item extension
open class SpatialEditorExportItemExtension @Suppress("unused") constructor(objects: ObjectFactory) {
  var projectPath: RegularFileProperty = objects.fileProperty()
  var outputPath: DirectoryProperty = objects.directoryProperty()
  var compositionPath: RegularFileProperty = objects.fileProperty()
  var spatialEditorObjectPath: RegularFileProperty = objects.fileProperty()
}
