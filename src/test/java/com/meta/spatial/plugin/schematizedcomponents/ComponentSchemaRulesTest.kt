/*
 * Checks two parts of the component generator. AttributeUtils.generateParamLine turns an attribute
 * type and its XML default into a Kotlin constructor parameter with a default expression.
 * ComponentSchemaParser reads schema XML from a stream. Each test goes through the param or parse
 * helper and compares the exact generated line or exception message.
 */
package com.meta.spatial.plugin.schematizedcomponents

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.xmlpull.v1.XmlPullParserException

class ComponentSchemaRulesTest {
  /**
   * Every parameter is named "p", so the expected strings differ only in type and default.
   */
  private fun param(type: AttributeType, default: String?) =
      AttributeUtils.generateParamLine("p", type, default)

  @Test
  fun `attribute defaults become Kotlin literals`() {
    assertEquals(
        "p: UUID = UUID.fromString(\"123e4567-e89b-12d3-a456-426614174000\")",
        param(AttributeType.UUID, "123e4567-e89b-12d3-a456-426614174000"))
    // Two comma-separated numbers become the UUID(most, least) constructor, and "-2" without a
    // suffix still comes out as -2L.
    assertEquals("p: UUID = UUID(1L, -2L)", param(AttributeType.UUID, "1L, -2"))
    // A missing UUID default becomes a random UUID, while a missing enum default below throws.
    assertEquals("p: UUID = UUID.randomUUID()", param(AttributeType.UUID, null))
    // Each byte of #RRGGBBAA is divided by 255, so 0x80 = 128 gives 128/255 ≈ 0.5019608f, while 00
    // gives 0.0f and FF gives 1.0f.
    assertEquals(
        "p: Color4 = Color4(0.0f, 1.0f, 0.0f, 0.5019608f)", param(AttributeType.COLOR4, "#00FF0080"))
    // The seven numbers split into position x, y, z, then quaternion x, y, z, w.
    assertEquals(
        "p: Pose = Pose(Vector3(1.0f, 2.0f, 3.0f), Quaternion(0.0f, 0.0f, 0.0f, 1.0f))",
        param(AttributeType.POSE, "1,2,3,0,0,0,1"))
    // ".5" becomes 0.5f, while Float.MAX_VALUE passes through untouched.
    assertEquals("p: Vector2 = Vector2(0.5f, Float.MAX_VALUE)", param(AttributeType.VECTOR2, ".5, Float.MAX_VALUE"))
  }

  @Test
  fun `bad attribute defaults throw`() {
    // These are wrong component counts, a three-digit color, an empty int and a missing enum
    // default. The type and default label each failing case.
    listOf(
            AttributeType.UUID to "1,2,3",
            AttributeType.COLOR4 to "#FFF",
            AttributeType.VECTOR3 to "1,2",
            AttributeType.POSE to "1,2,3",
            AttributeType.INT to "",
            AttributeType.ENUM to null)
        .forEach { (type, default) ->
          assertThrows<IllegalArgumentException>("$type $default") { param(type, default) }
        }
  }

  private fun parse(xml: String) = ComponentSchemaParser().parse(xml.byteInputStream())

  @Test
  fun `the parser rejects attributes outside a component and bad map types`() {
    val outside =
        assertThrows<XmlPullParserException> {
          // This attribute has no enclosing Component, so the message names the component as null.
          parse("""<ComponentSchema packageName="p"><IntAttribute name="a"/></ComponentSchema>""")
        }
    assertEquals("Component null is not present", outside.message)
    // A Float key fails on the key type and a Map value fails on the value type. The second
    // element names the side the message must mention.
    listOf("keyType=\"Float\" valueType=\"Int\"" to "key", "keyType=\"Int\" valueType=\"Map\"" to "value")
        .forEach { (types, which) ->
          val error =
              assertThrows<XmlPullParserException> {
                parse(
                    """<ComponentSchema packageName="p"><Component name="C">
                      <ExperimentalMapAttribute name="m" $types/></Component></ComponentSchema>""")
              }
          assertEquals("Error parsing $which type for attribute m", error.message)
        }
  }
}
