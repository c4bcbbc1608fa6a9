/*
 * Gradle extension holding a lazily configured list of directories, built from the injected object
 * factory.
 */
package com.meta.spatial.plugin.shaders

import org.gradle.api.file.Directory
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty

open class ShaderExtension(private val objects: ObjectFactory) {
    val sources: ListProperty<Directory> = objects.listProperty(Directory::class.java)
}
