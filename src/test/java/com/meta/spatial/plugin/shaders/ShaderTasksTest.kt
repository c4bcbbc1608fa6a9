/*
 * Tests the shader tasks findSpatialLibrary, extractShaders and compileShaders on a project in a
 * temporary directory. sdkProject packs the given headers into shaders.zip, nests that inside an
 * AAR added to implementation, and registers the app's shaders directory with ShaderExtension.
 * Tests name the tasks in that order, because the app vertex shader includes a header that comes
 * only from the SDK archive. The checks cover the compiled .spv variants, the extracted headers,
 * leftover open files and each failure message.
 */
package com.meta.spatial.plugin.shaders

import com.meta.spatial.plugin.pluginProject
import com.meta.spatial.plugin.runTasks
import com.meta.spatial.plugin.write
import com.meta.spatial.plugin.writeZip
import java.io.File
import java.nio.file.Files
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Runs with ANDROID_NDK_HOME at stubs/ndk, whose glslc hands on to the installed one (pom.xml). */
class ShaderTasksTest {
  /**
   * JUnit supplies a fresh directory to each test.
   */
  @TempDir lateinit var dir: File

  /**
   * This shader includes common.glsl and calls its tint, so it compiles only once that header from
   * the SDK archive can be found.
   */
  private val vertex =
      "#version 450\n#extension GL_GOOGLE_include_directive : enable\n#include \"common.glsl\"\n" +
          "layout(location = 0) in vec3 position;\n" +
          "void main() { gl_Position = vec4(tint(position), 1.0); }\n"
  private val fragment =
      "#version 450\nlayout(location = 0) out vec4 color;\nvoid main() { color = vec4(1.0); }\n"

  /** A project whose SDK AAR carries shaders.zip with the given entries, and app shaders. */
  private fun sdkProject(shaderEntries: Map<String, String>): Project {
    // The zip is written to disk and then nested as the AAR's shaders.zip entry, so extraction has
    // to read through two archives.
    val shadersZip =
        dir.writeZip("sdk/shaders.zip", shaderEntries.mapValues { it.value.toByteArray() })
    val aar = dir.writeZip("libs/meta-spatial-sdk-1.0.aar", mapOf("shaders.zip" to shadersZip.readBytes()))
    // The vertex shader sits in a subdirectory, and its outputs keep that lit/ directory.
    dir.write("shaders/lit/lamp.vert", vertex)
    dir.write("shaders/lamp.frag", fragment)
    return pluginProject(dir).also {
      // The implementation configuration must exist before the AAR file can be added to it.
      it.configurations.create("implementation")
      it.dependencies.add("implementation", it.files(aar))
      it.extensions.getByType(ShaderExtension::class.java).sources.add(
          it.layout.projectDirectory.dir("shaders"))
    }
  }

  // No directory entry precedes lights/point.glsl, as in many archives.
  private val common =
      mapOf(
          "common.glsl" to "vec3 tint(vec3 c) { return c * 0.5; }\n",
          "lights/point.glsl" to "float falloff(float d) { return 1.0 / (d * d); }\n")

  @Test
  fun `SDK shaders are found and extracted and app shaders compile to every variant`() {
    sdkProject(common).runTasks("findSpatialLibrary", "extractShaders", "compileShaders")

    val out = dir.resolve("build/spatial/compiledShaders")
    // The vertex shader gets eight outputs: none, .2uv, .tangent and .skin, each with and without
    // .mv. The fragment shader gets four. Both sides are sorted because list order is unspecified.
    assertEquals(
        listOf("", ".mv", ".2uv", ".2uv.mv", ".tangent", ".tangent.mv", ".skin", ".skin.mv")
            .map { "lamp.vert$it.spv" }
            .sorted(),
        out.resolve("lit").list()!!.sorted())
    // Only .spv names are kept, because the lit directory also sits here.
    assertEquals(
        listOf("lamp.frag.mv.spv", "lamp.frag.spv", "lamp.frag.tangent.mv.spv", "lamp.frag.tangent.spv"),
        out.list()!!.filter { it.endsWith(".spv") }.sorted())
    assertTrue(dir.resolve("build/spatial/shaders/data/shaders/common.glsl").isFile)
    // point.glsl is extracted although no lights/ directory entry came first, so extraction must
    // create parent directories itself.
    assertTrue(dir.resolve("build/spatial/shaders/data/shaders/lights/point.glsl").isFile)
    // Both archives are closed once extracted: no open file of this process is left on them.
    val openFiles =
        File("/proc/self/fd").listFiles()!!.mapNotNull {
          // Each /proc/self/fd entry is a link to a file this process has open. Entries that can't
          // be read are dropped. This check works only on Linux.
          runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull()
        }
    // Any descriptor left open into build would mean an archive or output was not closed.
    assertEquals(emptyList<String>(), openFiles.filter { it.startsWith(dir.resolve("build").path) })
  }

  @Test
  @Timeout(60)
  fun `a glslc writing much output still compiles`() {
    val project = sdkProject(common)
    // The task looks for glslc at shader-tools/linux-x86_64 under ndkDirectory. This script prints
    // 300000 bytes to stdout and 300000 to stderr, then execs the glslc on PATH with the same
    // arguments.
    dir.write(
            "ndk/shader-tools/linux-x86_64/glslc",
            "#!/bin/sh\nhead -c 300000 /dev/zero | tr '\\0' o\nhead -c 300000 /dev/zero | tr '\\0' e >&2\n" +
                "exec glslc \"$@\"\n")
        .setExecutable(true)
    (project.tasks.getByName("compileShaders") as ShaderCompilationTask)
        .ndkDirectory
        .set(dir.resolve("ndk"))

    project.runTasks("findSpatialLibrary", "extractShaders", "compileShaders")

    assertTrue(dir.resolve("build/spatial/compiledShaders/lamp.frag.spv").isFile)
  }

  @Test
  fun `a shader error fails with glslc's message`() {
    val project = sdkProject(common)
    dir.write("shaders/lamp.frag", fragment.replace("vec4(1.0)", "vec4(1.0"))

    val error =
        assertThrows<RuntimeException> {
          project.runTasks("findSpatialLibrary", "extractShaders", "compileShaders")
        }
    // glslc's file:line error text must reach the thrown message.
    assertTrue(error.message!!.contains("lamp.frag:3: error:"), error.message)
  }

  @Test
  fun `an NDK without glslc fails with the path it expected`() {
    // The NDK directory is created empty, so the glslc path check fails.
    val project = sdkProject(common)
    (project.tasks.getByName("compileShaders") as ShaderCompilationTask)
        .ndkDirectory
        .set(dir.resolve("ndk").apply { mkdirs() })

    val error = assertThrows<RuntimeException> { project.runTasks("compileShaders") }
    assertEquals(
        "glslc file (${dir.resolve("ndk/shader-tools/linux-x86_64/glslc")}) could not be found. " +
            "Make sure the NDK is properly installed.",
        error.message)
  }

  @Test
  fun `no SDK library fails the search`() {
    // With an empty implementation configuration there is no AAR to find.
    val project = pluginProject(dir)
    project.configurations.create("implementation")

    val error = assertThrows<GradleException> { project.runTasks("findSpatialLibrary") }
    assertTrue(error.message!!.startsWith("Couldn't find Meta Spatial SDK dependencies."))
  }

  @Test
  fun `a shaders zip entry that leaves the target dir is refused`() {
    // The entry name climbs out of the extraction directory.
    val project = sdkProject(mapOf("../escape.glsl" to "x"))

    val error =
        assertThrows<GradleException> { project.runTasks("findSpatialLibrary", "extractShaders") }
    assertEquals("Zip entry is outside of the target directory: ../escape.glsl", error.message)
    // The file is refused before anything is written where "../escape.glsl" would resolve from
    // data/shaders.
    assertTrue(!dir.resolve("build/spatial/shaders/data/escape.glsl").exists())
  }
}
