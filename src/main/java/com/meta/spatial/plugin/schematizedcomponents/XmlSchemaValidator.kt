/*
 * Checks a component XML file against the component_schema.xsd bundled on the classpath. The
 * schema is copied to a temporary file and compiled, and the temporary file is deleted before
 * validation runs. validate returns true on success; any failure, including a schema problem, is
 * rethrown as IllegalArgumentException carrying the file and the original cause.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import javax.xml.XMLConstants
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory

object XmlSchemaValidator {
  fun validate(xmlFile: File): Boolean {
    try {
      val schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
      val schemaFile = getResourceAsFile("component_schema.xsd")
      val schema = schemaFactory.newSchema(schemaFile)
      schemaFile?.delete()
      val validator = schema.newValidator()
      // keep validated files from pulling in external DTDs or schemas
      validator.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
      validator.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "")
      validator.validate(StreamSource(xmlFile))
      return true
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid XML file: $xmlFile", e)
    }
  }

  private fun getResourceAsFile(resourcePath: String): File? {
    val classLoader = javaClass.classLoader
    // Returns null when there is no class loader or the resource is absent.
    val inputStream = classLoader?.getResourceAsStream(resourcePath) ?: return null
    val tempFile = Files.createTempFile("tempResource", ".tmp").toFile()
    inputStream.use { input -> FileOutputStream(tempFile).use { output -> input.copyTo(output) } }
    return tempFile
  }
}
