/*
 * Keeps one IntelliJ Project, built on the first getProject call from a Kotlin compiler
 * environment and returned for every later call.
 */
package com.meta.spatial.plugin

import org.jetbrains.kotlin.cli.common.CLIConfigurationKeys
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.com.intellij.openapi.project.Project
import org.jetbrains.kotlin.com.intellij.openapi.util.Disposer
import org.jetbrains.kotlin.config.CommonConfigurationKeys
import org.jetbrains.kotlin.config.CompilerConfiguration

/** Holds the one IntelliJ project that Kotlin sources are parsed in. */
object ProjectHelper {
  private val intellijProject: Project by lazy {
    val configuration = CompilerConfiguration()
    // Compiler messages go to MessageCollector.NONE, so problems met while parsing are not
    // reported through this environment.
    configuration.put(CLIConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
    configuration.put(CommonConfigurationKeys.MODULE_NAME, "spatial-components")
    // The JVM config files make this a JVM environment; of it, only the project is kept.
    KotlinCoreEnvironment.createForProduction(
            Disposer.newDisposable(), configuration, EnvironmentConfigFiles.JVM_CONFIG_FILES)
        .project
  }

  fun getProject(): Project = intellijProject
}
