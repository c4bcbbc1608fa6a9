package com.meta.spatial.plugin.hotreload

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

// Configuration for the hot reload script plugin. Ensures
// [HotReloadExtension::enableShaderCompilation] defaults to true if not provided by the user.
open class HotReloadExtension(private val objects: ObjectFactory) {
  /**
   * No convention is set here, so enabled, assetsDir, appPackage and appMainActivity stay unset
   * unless configured.
   */
  val enabled: Property<Boolean> = objects.property(Boolean::class.java)

  val assetsDir: DirectoryProperty = objects.directoryProperty()

  val appPackage: Property<String> = objects.property(String::class.java)

  val appMainActivity: Property<String> = objects.property(String::class.java)

  // Whether shader compilation is enabled; defaults to true.
  val enableShaderCompilation: Property<Boolean> =
      objects.property(Boolean::class.java).convention(true)
}
