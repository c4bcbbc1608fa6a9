package com.meta.spatial.plugin.components

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory

/** Extension for component generation related configuration for Meta Spatial SDK. */
open class ComponentGenerationExtension(private val objects: ObjectFactory) {
  /**
   * Directory properties stay unset until the build script assigns them.
   */
  val outputPath: DirectoryProperty = objects.directoryProperty()
  val customComponentsPath: DirectoryProperty = objects.directoryProperty()
}
