/*
 * Gradle task that searches the project's resolvable configurations, in order, for the first file
 * named like a versioned SDK .aar and copies it to the output file, stopping at the first match. A
 * failure to overwrite the output aborts at once. Other errors are logged and remembered. If
 * nothing matches, the first remembered error is rethrown, or a GradleException is raised when no
 * configuration failed.
 */
package com.meta.spatial.plugin.shaders

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class FindLibraryTask : DefaultTask() {
    @get:OutputFile abstract var output: RegularFile

    @TaskAction
    fun taskAction() {

        var firstException: Exception? = null

        for (conf in project.configurations.filter { it.isCanBeResolved }) {
            try {
                // Reading conf.files resolves the configuration, so resolution failures surface
                // here and fall into the generic catch below.
                val libFile =
                    conf.files.firstOrNull {
                        // Needs one of three prefixes, a dash, a dotted numeric version and an
                        // optional dash suffix: spatial-1.2.aar and aether-3-debug.aar match,
                        // while spatial.aar has no version and doesn't.
                        it.name.matches(Regex("^(meta-spatial-sdk|spatial|aether)(-[0-9]+(\\.[0-9]+)*)(-.+)?.aar$"))
                    }
                if (libFile != null) {
                    logger.info("Found ${libFile.name} in configuration ${conf.name}")

                    libFile.copyTo(output.asFile, overwrite = true)
                    return
                }
            } catch (e: FileAlreadyExistsException) {
                project.logger.error(
                    "Error creating intermediate file spatial/shaders.aar. It already exist and couldn't be overwritten"
                )
                throw e
            } catch (e: Exception) {
                // Keep checking the remaining configurations; the first exception is
                // surfaced if no matching file is ever found.
                project.logger.warn(
                    "Error inspecting configuration ${conf.name}, full exception error: " + e
                )
                if (firstException == null) firstException = e
            }
        }

        if (firstException != null) {
            project.logger.error(
                "Couldn't find Meta Spatial SDK dependencies. This likely failed due to downstream errors, throwing the first error below:"
            )
            throw firstException
        } else {
            throw GradleException(
                "Couldn't find Meta Spatial SDK dependencies. Your project should depend on the" +
                    " meta-spatial-sdk packages for this plugin to work correctly." +
                    " It is also possible that this error is triggered due to issues with your" +
                    " project.configurations (variant selection issues), in this case the true" +
                    " error is further up the stack."
            )
        }
    }
}
