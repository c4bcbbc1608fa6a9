/*
 * Converts text for generated code: camel case into snake case, and numeric text into Kotlin float
 * literals.
 */
package com.meta.spatial.plugin.schematizedcomponents

object CommonUtils {
  /**
   * An underscore goes only where a lowercase letter or digit precedes an uppercase one, so
   * "myValue2X" becomes "my_value2_x" but "HTTP" just lowercases.
   */
  fun camelToSnakeCase(input: String): String =
      input
          .replace("([a-z0-9])([A-Z])".toRegex()) { matchResult ->
            "${matchResult.groupValues[1]}_${matchResult.groupValues[2]}"
          }
          .lowercase()
}

/**
 * Only the four trimmed Float constant names pass through; other text must parse, so "2" becomes
 * "2.0f" and "abc" throws.
 */
fun String.toFloatString(): String =
    when (this.trim()) {
      // Float constant names are passed through unchanged
      "Float.MAX_VALUE" -> this.trim()
      "-Float.MAX_VALUE" -> this.trim()
      "Float.MIN_VALUE" -> this.trim()
      "-Float.MIN_VALUE" -> this.trim()
      else -> {
        // Ensure valid float format (e.g. 1.0, .5)
        this.toFloatOrNull()?.let { "${it}f" } ?: throw IllegalArgumentException("Invalid float: $this")
      }
    }
