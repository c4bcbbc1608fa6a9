/*
 * Runs exportComponentXmls on a project whose debugCompileClasspath holds a toolkit AAR with two
 * component XMLs and a jar. It checks where the XMLs land: by default in
 * build/generated/components under a folder named after the AAR, or under scenes when
 * scenes/config.json names a library path.
 */
package com.meta.spatial.plugin.exportcomponentxmls

import com.meta.spatial.plugin.pluginProject
import com.meta.spatial.plugin.runTasks
import com.meta.spatial.plugin.write
import com.meta.spatial.plugin.writeZip
import java.io.File
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExportComponentXmlsTaskTest {
  @TempDir lateinit var dir: File

  private fun Project.addToolkitLibrary() {
    val aar =
        dir.writeZip(
            "libs/meta-spatial-sdk-toolkit-1.0.aar",
            listOf("components/Grabbable.xml", "components/Transform.xml", "classes.jar")
                .associateWith { "<$it/>".toByteArray() })
    configurations.create("debugCompileClasspath")
    dependencies.add("debugCompileClasspath", files(aar))
  }

  @Test
  fun `library component XMLs less the deny list land in one folder per library`() {
    val project = pluginProject(dir)
    project.addToolkitLibrary()

    project.runTasks("exportComponentXmls")

    val out = dir.resolve("build/generated/components/meta-spatial-sdk-toolkit-1.0")
    // Transform.xml is held back by the deny list, and classes.jar is not a component XML, so only
    // Grabbable.xml remains.
    assertEquals(listOf("Grabbable.xml"), out.list()!!.toList())
    assertEquals("<components/Grabbable.xml/>", out.resolve("Grabbable.xml").readText())
  }

  @Test
  fun `config json's library path puts the XMLs under scenes`() {
    // The library path is taken relative to the scenes folder that holds config.json.
    dir.write("scenes/config.json", """{"spatial.editor.libraryComponentXmlsPath": "library"}""")
    val project = pluginProject(dir)
    project.addToolkitLibrary()

    project.runTasks("exportComponentXmls")

    assertEquals(
        listOf("Grabbable.xml"),
        dir.resolve("scenes/library/meta-spatial-sdk-toolkit-1.0").list()!!.toList())
  }
}
