/*
 * Gson target for scenes/config.json, keyed by dotted names; either field stays null when its key
 * is absent.
 */
package com.meta.spatial.plugin.schematizedcomponents

import com.google.gson.annotations.SerializedName

data class ConfigJson(
    @SerializedName("spatial.editor.customComponentXmlsPath") val customComponentXmlsPath: List<String>? = null,
    @SerializedName("spatial.editor.libraryComponentXmlsPath") val libraryComponentXmlsPath: String? = null,
)
