package com.meta.spatial.plugin.components

import com.google.devtools.ksp.symbol.KSClassDeclaration

data class ComponentSchemaInfo(
    /**
     * component name (fully-qualified class name)
     */
    val name: String,
    /**
     * data attributes of the component
     * non-data attributes (vals, etc.) are not included
     */
    val attributes: List<AttributeSchemaInfo>,
    /**
     * optional doc string of the component.
     * Is null if not provided
     */
    val description: String? = null
) {
    /**
     * Throws if the declaration has no qualified name, such as a local or anonymous class, so
     * callers must pass only named classes.
     */
    constructor(component: KSClassDeclaration) : this(
        component.qualifiedName!!.asString(), computeAttributes(component), component.docString
    )

    companion object {
        /**
         * Compute the attributes of the component.
         *
         * Note: properties for which AttributeSchemaInfo.createNullable returns null are skipped
         */
        private fun computeAttributes(component: KSClassDeclaration): List<AttributeSchemaInfo> =
            component.run {
                // The key map is built once per component and shared by every property lookup
                // below.
                val attributeKeysMap: Map<String, String> = ASTUtils.getAttributeKeysMap(this)

                // Only delegated properties count as data attributes, and only those declared in
                // this component's own file, so attributes inherited from a supertype in another
                // file are dropped.
                getAllProperties().filter { it.isDelegated() }.filter {
                    // we don't do handle inheritance yet
                    it.containingFile == component.containingFile
                }.map {
                    AttributeSchemaInfo.createNullable(it, attributeKeysMap)
                }.filterNotNull()
            }.toList()
    }
}
