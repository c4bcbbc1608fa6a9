/*
 * Reads a component-schema XML stream in one forward pass and fills packageName, componentSchema
 * and enumSchema. readComponentSchema walks the tags flatly rather than recursively and hands each
 * start tag, by name, to a reader. Those readers attach their data to the component or enum opened
 * most recently, which is held in currentComponentName and currentEnumName and cleared by the
 * matching end tag. So dependents, attributes, descriptions and enum values must sit between their
 * parent's start and end tags, or the reader throws XmlPullParserException. LinkedHashMaps keep
 * entries in document order, and a repeated name replaces the earlier entry.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.InputStream
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Passing a null namespace to require means the root tag is matched by name alone.
 */
private val ns: String? = null

/** Component schema XML parser. */
class ComponentSchemaParser {
  /**
   * Set from the root element's attribute and left null if that attribute is absent; a later root
   * tag overwrites it.
   */
  var packageName: String? = null
  /**
   * Keyed by component name; readers replace entries with modified copies instead of editing them
   * in place.
   */
  var componentSchema: MutableMap<String, ComponentData> = LinkedHashMap()
  val enumSchema: MutableMap<String, EnumData> = LinkedHashMap()
  /**
   * Set by a component or enum start tag and cleared by its end tag; the nested readers use it to
   * find their parent.
   */
  private var currentComponentName: String? = null
  private var currentEnumName: String? = null

  /** Parse the component schema. */
  fun parse(inputStream: InputStream) {
    // use closes the stream even when parsing throws.
    inputStream.use { inputStream ->
      val parserFactory = XmlPullParserFactory.newInstance()
      parserFactory.setNamespaceAware(true)
      val parser = parserFactory.newPullParser()
      // Namespace processing is turned off on this parser, so parser.name is the raw tag name as
      // written.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
      // A null encoding lets the parser detect the encoding itself.
      parser.setInput(inputStream, null)
      // Skips the prolog and whitespace to reach the first start tag, so require below sees the
      // root.
      parser.nextTag()

      this.readComponentSchema(parser)
    }
  }

  /** Parse component schema tags. */
  private fun readComponentSchema(parser: XmlPullParser) {
    var eventType: Int
    // Throws unless the document's first element is the component-schema root.
    parser.require(XmlPullParser.START_TAG, ns, COMPONENT_SCHEMA)

    this.readComponentSchemaRoot(parser)

    while (true) {
      eventType = parser.nextTag()
      if (eventType == XmlPullParser.END_DOCUMENT) {
        break
      }
      // End tags only close the current context: leaving a component or enum clears its name, and
      // closing the root stops the loop.
      if (eventType != XmlPullParser.START_TAG) {
        if (eventType == XmlPullParser.END_TAG) {
          if (parser.name == COMPONENT) {
            currentComponentName = null
          }
          if (parser.name == ENUM) {
            currentEnumName = null
          }

          if (parser.name == COMPONENT_SCHEMA) {
            break
          }
        }
        continue
      }
      // Start tags not listed below do nothing, but their children are still visited by this flat
      // loop.
      val name = parser.name
      if (name == COMPONENT_SCHEMA) {
        this.readComponentSchemaRoot(parser)
      } else if (name == COMPONENT) {
        this.readComponent(parser)
      } else if (name == COMPONENT_DESCRIPTION) {
        this.readDescription(parser)
      } else if (name == COMPONENT_IMPORTS) {
        this.readImports(parser)
      } else if (name == COMPONENT_CODE) {
        this.readCode(parser)
      } else if (name == COMPONENT_COMPANION_CODE) {
        this.readCompanionCode(parser)
      } else if (name == COMPONENT_DEPENDENT) {
        this.readComponentDependent(parser)
      } else if (name == COMPONENT_CONSTRAINTS) {
        // Constraint blocks are skipped as a whole, including any nested elements.
        this.skipSubTree(parser)
      } else if (name == ENUM) {
        this.readEnum(parser)
      } else if (name == ENUM_VALUE) {
        this.readEnumValue(parser)
      } else if (name == ENUM_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.ENUM)
      } else if (name == INT_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.INT)
      } else if (name == LONG_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.LONG)
      } else if (name == FLOAT_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.FLOAT)
      } else if (name == STRING_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.STRING)
      } else if (name == BOOLEAN_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.BOOLEAN)
      } else if (name == UUID_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.UUID)
      } else if (name == URI_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.URI)
      } else if (name == VECTOR2_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.VECTOR2)
      } else if (name == VECTOR3_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.VECTOR3)
      } else if (name == VECTOR4_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.VECTOR4)
      } else if (name == COLOR4_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.COLOR4)
      } else if (name == ENTITY_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.ENTITY)
      } else if (name == POSE_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.POSE)
      } else if (name == MAP_ATTRIBUTE) {
        // Map attributes have their own reader because they need key and value types instead of a
        // default value.
        this.readMapAttribute(parser)
      } else if (name == TIME_ATTRIBUTE) {
        this.readAttribute(parser, AttributeType.TIME)
      }
    }
  }

  /** Parse component schema root. */
  private fun readComponentSchemaRoot(parser: XmlPullParser) {
    this.packageName = parser.getAttributeValue(null, PACKAGE_NAME)
  }

  /** Parse component. */
  private fun readComponent(parser: XmlPullParser) {
    this.currentComponentName = parser.getAttributeValue(null, NAME)
    val name =
        this.currentComponentName ?: throw XmlPullParserException("Component name is not present")

    var description: String? = parser.getAttributeValue(null, DESCRIPTION)
    // Turns the literal escapes backslash-n and backslash-r written in the attribute into real
    // newline and carriage-return characters; a written backslash-r backslash-n pair becomes CR LF
    // after the first two replacements.
    if (description != null) {
      description =
          description
              .replace("\\n", "\n")
              .replace("\\r", "\r")
              .replace("\\r\\n", "\r\n")
    }

    // A repeated component name replaces the earlier entry with a fresh one that has no attributes
    // or dependents.
    this.componentSchema.put(
        name,
        ComponentData(
            name,
            LinkedHashMap<String, AttributeData>(),
            LinkedHashSet<String>(),
            description))
  }

  /** Parse description. */
  private fun readDescription(parser: XmlPullParser) {
    // Uses only the element's first child event, which must be text; an empty element or a nested
    // tag leaves the component unchanged, and that consumed event is never seen by the main loop.
    val next = parser.next()
    if (next != XmlPullParser.TEXT) {
      return
    }
    val name =
        this.currentComponentName ?: throw XmlPullParserException("Component name is not present")
    val componentData = this.componentSchema[name] ?: return
    val text = parser.text ?: return
    // Text from the element overrides any description taken from the component's attribute, with
    // surrounding whitespace trimmed.
    this.componentSchema.put(name, componentData.copy(description = text.trim()))
  }

  /** Parse constraints. */
  private fun readConstraints(parser: XmlPullParser) {
    // Reads the element's text the same way readDescription does and stores it, trimmed, as the
    // component's description.
    val next = parser.next()
    if (next != XmlPullParser.TEXT) {
      return
    }
    val name =
        this.currentComponentName ?: throw XmlPullParserException("Component name is not present")
    val componentData: ComponentData = this.componentSchema[name] ?: return
    val text: String = parser.getText() ?: return

    componentSchema.put(name, componentData.copy(description = text.trim()))
  }

  /** Skip element subtree. */
  private fun skipSubTree(parser: XmlPullParser) {
    // Must start on the start tag; depth counts open elements, so <constraints><a/></constraints>
    // goes 1, 2, 1, 0 and returns on the matching end tag, which the main loop therefore never
    // sees.
    check(parser.eventType == XmlPullParser.START_TAG) { "Not at START_TAG" }
    var depth = 1
    while (depth != 0) {
      when (parser.next()) {
        XmlPullParser.END_TAG -> {
          depth--
        }
        XmlPullParser.START_TAG -> {
          depth++
        }
      }
    }
  }

  /** Parse imports. */
  private fun readImports(parser: XmlPullParser) {
    val next = parser.next()
    if (next != XmlPullParser.TEXT) {
      return
    }
    val name =
        this.currentComponentName ?: throw XmlPullParserException("Component name is not present")
    val componentData = this.componentSchema[name] ?: return
    // next() also reports CDATA sections as TEXT, so code blocks wrapped in CDATA are read here
    // too.
    val text = parser.getText() ?: return

    componentSchema.put(name, componentData.copy(imports = text.trim()))
  }

  /** Parse code. */
  private fun readCode(parser: XmlPullParser) {
    val next = parser.next()
    if (next != XmlPullParser.TEXT) {
      return
    }
    val name =
        this.currentComponentName ?: throw XmlPullParserException("Component name is not present")
    val componentData = this.componentSchema[name] ?: return
    val text = parser.getText() ?: return

    // Unlike imports and description, code text is stored untrimmed, so its indentation and blank
    // lines are kept.
    componentSchema.put(name, componentData.copy(code = text))
  }

  /** Parse companion code. */
  private fun readCompanionCode(parser: XmlPullParser) {
    val next = parser.next()
    if (next != XmlPullParser.TEXT) {
      return
    }
    val name =
        this.currentComponentName ?: throw XmlPullParserException("Component name is not present")
    val componentData = this.componentSchema[name] ?: return
    val text = parser.getText() ?: return

    componentSchema.put(name, componentData.copy(companionCode = text))
  }

  /** Parse component dependent. */
  private fun readComponentDependent(parser: XmlPullParser) {
    // A dependent needs a name attribute and an open component that is already in componentSchema;
    // otherwise it throws.
    val attributeValue =
        parser.getAttributeValue(null, NAME)
            ?: throw XmlPullParserException("Dependent is not present")

    // Handle Dependent
    if (this.currentComponentName != null &&
        componentSchema.containsKey(currentComponentName!!)) {
      val componentData = this.componentSchema[this.currentComponentName!!] ?: return
      // dependents starts as a LinkedHashSet in readComponent, so a name repeated within one
      // component is stored once.
      componentData.dependents.add(attributeValue)
      return
    }

    throw XmlPullParserException("Component ${this.currentComponentName} is not present")
  }

  /** Parse enum. */
  private fun readEnum(parser: XmlPullParser) {
    // Like readComponent, a repeated enum name replaces the earlier enum with one that has no
    // values.
    this.currentEnumName = parser.getAttributeValue(null, NAME)
    val name: String =
        this.currentEnumName ?: throw XmlPullParserException("Enum name is not present")

    var description = parser.getAttributeValue(null, DESCRIPTION)
    if (description != null) {
      description =
          description
              .replace("\\n", "\n")
              .replace("\\r", "\r")
              .replace("\\r\\n", "\r\n")
    }

    this.enumSchema.put(name, EnumData(name, LinkedHashMap<String, EnumValueData>(), description))
  }

  /** Parse enum value. */
  private fun readEnumValue(parser: XmlPullParser) {
    val attributeValue =
        parser.getAttributeValue(null, VALUE)
            ?: throw XmlPullParserException("Enum value is not present")

    var description = parser.getAttributeValue(null, DESCRIPTION)
    if (description != null) {
      description =
          description
              .replace("\\n", "\n")
              .replace("\\r", "\r")
              .replace("\\r\\n", "\r\n")
    }

    // Values are keyed by their value attribute, so a repeated value replaces the earlier
    // description; a value outside any enum throws.
    if (this.currentEnumName != null && this.enumSchema.containsKey(this.currentEnumName!!)) {
      this.enumSchema[this.currentEnumName!!]!!
          .values
          .put(attributeValue, EnumValueData(attributeValue, description))
      return
    }

    throw XmlPullParserException("Enum ${this.currentEnumName} is not present")
  }

  /** Parse map attribute. */
  private fun readMapAttribute(parser: XmlPullParser) {
    val name =
        parser.getAttributeValue(null, NAME)
            ?: throw XmlPullParserException("Attribute name is not present")

    var description = parser.getAttributeValue(null, DESCRIPTION)
    if (description != null) {
      description =
          description
              .replace("\\n", "\n")
              .replace("\\r", "\r")
              .replace("\\r\\n", "\r\n")
    }

    // Checked after the name and before the types, so a map outside a component is reported as a
    // missing component.
    if (this.currentComponentName == null ||
        this.componentSchema.containsKey(currentComponentName!!).not()) {
      throw XmlPullParserException("Component ${this.currentComponentName} is not present")
    }

    val keyType = parser.getAttributeValue(null, KEY_TYPE)
    // matches needs the whole string to match, so "Int" passes while "int" or "Integer" fails.
    if (keyType == null || !keyType.matches("\\b(Int|Long|String)\\b".toRegex())) {
      throw XmlPullParserException("Error parsing key type for attribute $name")
    }

    val valueType = parser.getAttributeValue(null, VALUE_TYPE)
    // Only these value types are accepted; "Boolean", for example, throws.
    if (valueType == null ||
        !valueType.matches(
            "\\b(Int|Long|Float|String|UUID|Vector2|Vector3|Vector4|Quaternion|Pose)\\b"
                .toRegex())) {
      throw XmlPullParserException("Error parsing value type for attribute $name")
    }

    val componentData = this.componentSchema[currentComponentName!!]
    // Map attributes carry no default value or custom id and name; a repeated name replaces the
    // earlier attribute.
    componentData!!.attributes.put(
        name,
        AttributeData(
            AttributeType.MAP,
            defaultValue = null,
            description,
            keyType,
            valueType,
        ))
  }

  /** Parse attribute. */
  private fun readAttribute(parser: XmlPullParser, attributeType: AttributeType) {
    // Only the name is required; the default value and the custom id and name are stored as raw
    // strings without being checked against attributeType.
    val name =
        parser.getAttributeValue(null, NAME)
            ?: throw XmlPullParserException("Attribute name is not present")
    val defaultValue = parser.getAttributeValue(null, DEFAULT_VALUE)
    var description = parser.getAttributeValue(null, DESCRIPTION)
    if (description != null) {
      description =
          description
              .replace("\\n", "\n")
              .replace("\\r", "\r")
              .replace("\\r\\n", "\r\n")
    }

    if (this.currentComponentName != null &&
        this.componentSchema.containsKey(currentComponentName!!)) {
      val customId = parser.getAttributeValue(null, CUSTOM_ID)
      val customName = parser.getAttributeValue(null, CUSTOM_STRING_NAME)

      val componentData = this.componentSchema[currentComponentName!!]
      // A repeated attribute name within a component replaces the earlier definition.
      componentData!!.attributes.put(
          name,
          AttributeData(
              attributeType,
              defaultValue,
              description,
              keyType = null,
              valueType = null,
              customId,
              customName))
      return
    }

    // Reached when an attribute appears outside any open component.
    throw XmlPullParserException("Component ${this.currentComponentName} is not present")
  }
}
