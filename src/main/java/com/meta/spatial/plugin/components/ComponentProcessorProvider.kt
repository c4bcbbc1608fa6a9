package com.meta.spatial.plugin.components

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

class ComponentProcessorProvider : SymbolProcessorProvider {
  override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
    // KSP finds this provider and calls create to build the processor, passing the code generator
    // and the processor options that carry aetherDeps.
    return ComponentProcessor(environment.codeGenerator, environment.options)
  }
}
