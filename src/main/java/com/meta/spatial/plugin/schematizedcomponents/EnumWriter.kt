package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

object EnumWriter {
  fun write(path: String, packageName: String, enumName: String, enumValues: EnumData) {
    val enumFile = File(path, "${enumName}.kt")
    val comment = writeComments(enumValues)
    val enumConstantsString = writeEnumConstants(enumValues)

    val licenseHeader =
        "// @generated\n" +
        if (packageName.startsWith("com.meta.spatial")) {
          """
      |$META_LICENSE
      |
    """
              .trimMargin() + "\n"
        } else ""

    val enumFileContents =
        """
      |package $packageName
      |$comment
      |enum class $enumName {
      |$enumConstantsString}
      |
    """
            .trimMargin()

    enumFile.writeText(licenseHeader)
    enumFile.appendText(enumFileContents)
  }

  private fun writeComments(enumValues: EnumData): String {
    val comment = StringBuilder()
    enumValues.description?.let {
      comment.append("\n")
      comment.append("/**\n")
      it.lines().forEach { str -> comment.append(" * $str\n") }
      comment.append(" */\n")
    }
    return comment.toString().dropLast(1) // Remove trailing newline
  }

  private fun writeEnumConstants(enumValues: EnumData): String {
    val enumConstantsString = StringBuilder()
    if (enumValues.values.isNotEmpty()) {
      enumValues.values.forEach { (enumConstant, enumValueData) ->
        enumValueData.description?.let { description ->
          val descriptionLineCount = description.lines().size
          enumConstantsString.append(
              "    /**" + if (descriptionLineCount > 1) "\n" else " ")
          description.lines().forEach { line ->
            enumConstantsString.append(
                if (descriptionLineCount > 1) "     * $line\n" else line)
          }
          enumConstantsString.append(
              if (descriptionLineCount > 1) "     */\n" else " */\n")
        }
        enumConstantsString.append("    $enumConstant,\n")
      }
    }
    return enumConstantsString.toString()
  }
}
