package com.meta.spatial.plugin.schematizedcomponents

object CommonUtils {
  /**
   * Inserts an underscore only between a lowercase letter or digit and a capital, so "myHTTPValue"
   * becomes "my_httpvalue".
   */
  fun camelToSnakeCase(input: String): String =
      input
          .replace("([a-z0-9])([A-Z])".toRegex()) { matchResult ->
            "${matchResult.groupValues[1]}_${matchResult.groupValues[2]}"
          }
          .lowercase()
}
