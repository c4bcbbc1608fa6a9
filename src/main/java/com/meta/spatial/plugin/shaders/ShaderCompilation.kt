/*
 * Compiles each .vert and .frag file under the app shader directories into several SPIR-V
 * variants, running the NDK's glslc once per variant. compileAllShaders walks each source
 * directory, mirrors its subdirectories under the output directory and passes each shader to
 * compileSourceFile. compileSourceFile picks the vertex or fragment flag sets, names each variant
 * from FLAG_MAP suffixes and calls compileVariant. compileVariant builds the glslc arguments, and
 * runGlslcCommand runs the process and throws on a non-zero exit. Nothing catches that exception,
 * so the first failed variant stops the whole run.
 */
package com.meta.spatial.plugin.shaders

import com.meta.spatial.plugin.OperatingSystem
import java.io.File
import org.gradle.api.file.Directory
import org.gradle.api.logging.Logger
import org.jetbrains.kotlin.util.capitalizeDecapitalize.toLowerCaseAsciiOnly

object ShaderCompilation {
    const val SHADER_TOOLS_DIRECTORY = "shader-tools"
    const val GLSLC_EXECUTABLE_NAME = "glslc"
    const val VERT_EXT = "vert"
    const val FRAG_EXT = "frag"

    /**
     * Gives the suffix each flag adds to a variant's file name; an empty suffix leaves the name
     * unchanged. getValue in compileSourceFile throws for any flag missing from this map.
     */
    val FLAG_MAP =
        mapOf(
            "SHADER_VS" to "",
            "SHADER_FS" to "",
            "SOCIALVR_RENDER_MULTIVIEW" to "",
            "VERTEX_FORMAT_COMPACT_BATCH" to "",
            "VERTEX_FORMAT_SKINNED" to ".skin",
            "VERTEX_FORMAT_TWOUV" to ".2uv",
            "VERTEX_FORMAT_TWOUV_TANGENT" to ".tangent",
            "RENDER_MULTIVIEW" to ".mv",
        )

    /**
     * Eight vertex variants: each of four vertex formats, alone and with the two multiview
     * defines.
     */
    val VERTEX_FLAGS =
        listOf(
            listOf("SHADER_VS", "VERTEX_FORMAT_COMPACT_BATCH"), // Vertex
            listOf("SHADER_VS", "VERTEX_FORMAT_COMPACT_BATCH", "RENDER_MULTIVIEW", "SOCIALVR_RENDER_MULTIVIEW"), // Multiview
            listOf("SHADER_VS", "VERTEX_FORMAT_TWOUV"), // 2UV
            listOf("SHADER_VS", "VERTEX_FORMAT_TWOUV", "RENDER_MULTIVIEW", "SOCIALVR_RENDER_MULTIVIEW"), // Multiview
            listOf("SHADER_VS", "VERTEX_FORMAT_TWOUV_TANGENT"), // TwoUV + Tangent
            listOf("SHADER_VS", "VERTEX_FORMAT_TWOUV_TANGENT", "RENDER_MULTIVIEW", "SOCIALVR_RENDER_MULTIVIEW"), // Multiview
            listOf("SHADER_VS", "VERTEX_FORMAT_SKINNED"), // Skinned
            listOf("SHADER_VS", "VERTEX_FORMAT_SKINNED", "RENDER_MULTIVIEW", "SOCIALVR_RENDER_MULTIVIEW"), // Multiview
        )

    /**
     * Four fragment variants: compact and two-UV-with-tangent, each alone and with multiview.
     */
    val FRAGMENT_FLAGS =
        listOf(
            listOf("SHADER_FS", "VERTEX_FORMAT_COMPACT_BATCH"), // Compact Fragment
            listOf("SHADER_FS", "VERTEX_FORMAT_COMPACT_BATCH", "RENDER_MULTIVIEW", "SOCIALVR_RENDER_MULTIVIEW"), // Multiview
            listOf("SHADER_FS", "VERTEX_FORMAT_TWOUV_TANGENT"), // 2UV+Tangent
            listOf("SHADER_FS", "VERTEX_FORMAT_TWOUV_TANGENT", "RENDER_MULTIVIEW", "SOCIALVR_RENDER_MULTIVIEW"), // Multiview
        )

    fun compileSourceFile(
        ndkDirectory: File,
        sourceShader: File,
        outDirectory: File,
        includes: List<Directory>,
        logger: Logger,
    ) {
        // Looked up once per source file, so a missing glslc throws before any variant of the
        // shader is compiled.
        val glslc = getGlslcFile(ndkDirectory)
        val filename = sourceShader.name

        // Any extension other than vert, compared case-insensitively, gets the fragment set;
        // compileAllShaders only ever passes .vert and .frag files.
        val flagsSet =
            if (sourceShader.extension.toLowerCaseAsciiOnly() == VERT_EXT) VERTEX_FLAGS else FRAGMENT_FLAGS

        for (flags in flagsSet) {
            // For lit.vert with the skinned multiview set, the suffixes "", ".skin", ".mv" and ""
            // join to ".skin.mv", giving lit.vert.skin.mv.spv; the plain compact-batch set gives
            // lit.vert.spv.
            val outputFlags = flags.map { FLAG_MAP.getValue(it) }.joinToString("")
            val variantFilename = "$filename$outputFlags.spv"
            val outSpv = outDirectory.resolve(variantFilename)

            compileVariant(glslc, sourceShader, outSpv, includes, flags, logger)
        }
    }

    fun compileAllShaders(
        ndkDirectory: File,
        systemIncludes: List<Directory>,
        appShaderDirectories: List<Directory>,
        outDirectory: File,
        logger: Logger,
    ) {
        // Every app shader directory is also an include path, placed after the system includes, so
        // a shader can include files from any source directory.
        val includes = systemIncludes + appShaderDirectories
        for (sourceDirectory in appShaderDirectories) {
            val baseDirectory = sourceDirectory.asFile
            for (sourceFile in sourceDirectory.asFileTree) {
                val ext = sourceFile.extension.toLowerCaseAsciiOnly()
                if (ext != VERT_EXT && ext != FRAG_EXT) {
                    continue
                }

                // Create the same directory structure under the intermediate asset directory
                val relPath = sourceFile.parentFile.relativeTo(baseDirectory)
                val shaderOutDirectory = outDirectory.resolve(relPath)
                shaderOutDirectory.mkdirs()

                compileSourceFile(ndkDirectory, sourceFile, shaderOutDirectory, includes, logger)
            }
        }
    }

    private fun compileVariant(
        glslc: File,
        sourceShader: File,
        outFile: File,
        includes: List<Directory>,
        flags: List<String>,
        logger: Logger,
    ) {
        val argIncludes =
            includes.flatMap { listOf("-I", it.asFile.absolutePath) }.toTypedArray()
        val argFlags =
            flags.map { "-D$it=1" }.toTypedArray()
        // The arguments are the includes, the defines, the input path, then -o and the output
        // path; runGlslcCommand puts the executable path in front.
        val command =
            arrayOf(
                *argIncludes,
                *argFlags,
                sourceShader.absolutePath,
                "-o",
                outFile.absolutePath,
            )
        runGlslcCommand(glslc, logger, *command)
    }

    private fun runGlslcCommand(
        glslc: File,
        logger: Logger,
        vararg commandList: String,
    ) {
        val shaderCommandString = "${glslc} ${commandList.joinToString(" ")}"
        logger.debug("Compiling shader with command: {}", shaderCommandString)
        val process =
            ProcessBuilder(glslc.absolutePath, *commandList)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()
        // stderr is read to its end before waiting, so a large output can't fill its pipe and block
        // glslc; stdout is discarded.
        val glslcError =
            process.errorStream.bufferedReader().readText()
        val exitCode = process.waitFor()

        if (exitCode != 0) {
            // Only stderr is reported.
            logger.error("Error Compiling shader with command $shaderCommandString.")
            logger.error("glslc error: $glslcError")
            // The message repeats the full command and glslc's stderr, so the cause is visible
            // even where only the exception is shown.
            throw RuntimeException(
                "Error Compiling shader with command $shaderCommandString. Error: $glslcError"
            )
        }
    }

    private fun getGlslcFile(ndkDirectory: File): File {
        // Expected layout: <ndk>/shader-tools/<os>-x86_64/glslc, with .exe on Windows.
        var osSpecificDirectory = ndkDirectory.resolve(SHADER_TOOLS_DIRECTORY)
        when (OperatingSystem.current) {
            OperatingSystem.MACOS -> osSpecificDirectory = osSpecificDirectory.resolve("darwin-x86_64")
            OperatingSystem.LINUX -> osSpecificDirectory = osSpecificDirectory.resolve("linux-x86_64")
            OperatingSystem.WINDOWS -> {
                osSpecificDirectory = osSpecificDirectory.resolve("windows-x86_64")
                // On Windows, when the x86_64 directory is absent, this falls back to the plain
                // "windows" directory; existence is checked only for the final executable.
                if (!osSpecificDirectory.isDirectory) {
                    // Fall back to the plain "windows" tools directory
                    osSpecificDirectory = ndkDirectory.resolve(SHADER_TOOLS_DIRECTORY).resolve("windows")
                }
            }
        }
        var glslcExecutable = GLSLC_EXECUTABLE_NAME
        if (OperatingSystem.current === OperatingSystem.WINDOWS) {
            glslcExecutable += ".exe"
        }
        val glslcFile = osSpecificDirectory.resolve(glslcExecutable)
        // Fails here with the resolved path instead of leaving ProcessBuilder to fail later with a
        // less specific error.
        if (!glslcFile.exists()) {
            throw RuntimeException(
                "glslc file (${glslcFile}) could not be found. Make sure the NDK is properly installed."
            )
        }
        return glslcFile
    }
}
