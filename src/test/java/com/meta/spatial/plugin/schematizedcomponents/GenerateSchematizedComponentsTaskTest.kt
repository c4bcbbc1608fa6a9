/*
 * Runs generateSchematizedComponents on a project in a temporary directory and inspects what it
 * writes under build/generated/schematized. Each test writes schema XML under src/main/components,
 * or under a path that scenes/config.json names, before running the task. It then reads the Kotlin
 * sources under src and the ids.xml under res, matching fragments, or catches the exception that
 * an invalid file causes.
 */
package com.meta.spatial.plugin.schematizedcomponents

import com.meta.spatial.plugin.pluginProject
import com.meta.spatial.plugin.runTasks
import com.meta.spatial.plugin.write
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GenerateSchematizedComponentsTaskTest {
  /**
   * JUnit supplies a fresh directory to each test, so files written by one test never reach
   * another.
   */
  @TempDir lateinit var dir: File

  /**
   * The schema has an enum with one described and one undescribed value, and a component with
   * enum, color, vector and map attributes and a Transform dependency.
   */
  private val lampXml =
      """
      <ComponentSchema packageName="com.example.lamps">
        <Enum name="LampMode" description="How a lamp shines">
          <EnumValue value="OFF" />
          <EnumValue value="ON" description="Steady light" />
        </Enum>
        <Component name="Lamp">
          <EnumAttribute name="mode" defaultValue="LampMode.ON" />
          <Color4Attribute name="lightColor" defaultValue="#FF0000" />
          <Vector3Attribute name="offset" defaultValue="0, 1.5, 0" />
          <ExperimentalMapAttribute name="schedule" keyType="Int" valueType="Vector3" />
          <Dependent name="Transform" />
        </Component>
      </ComponentSchema>
      """
          .trimIndent()

  /**
   * This is a getter because dir is lateinit and only set once the test runs. An initialised val
   * would read it during construction and throw.
   */
  private val src
    get() = dir.resolve("build/generated/schematized/src")

  @Test
  fun `component XML gives the component and enum sources and ids`() {
    dir.write("src/main/components/Lamp.xml", lampXml)

    pluginProject(dir).runTasks("generateSchematizedComponents")

    // The source file is named after the component.
    val lamp = src.resolve("Lamp.kt").readText()
    // Each fragment must appear verbatim and is its own failure message. The six-digit color gets
    // alpha 1.0f, and "0, 1.5, 0" becomes 0.0f, 1.5f, 0.0f. The map attribute has no constructor
    // parameter. Ids are the component name joined to the snake-cased attribute name, so
    // lightColor gives lamp_light_color.
    listOf(
            "package com.example.lamps",
            "import com.meta.spatial.core.Vector3\n",
            "    mode: LampMode = LampMode.ON,\n" +
                "    lightColor: Color4 = Color4(1.0f, 0.0f, 0.0f, 1.0f),\n" +
                "    offset: Vector3 = Vector3(0.0f, 1.5f, 0.0f),\n" +
                "): ComponentBase() {",
            "var mode by EnumAttribute(\"mode\", Lamp.modeId, this, LampMode::class.java, mode)",
            "var schedule by ExperimentalMapAttribute<Int, Vector3>(\"schedule\", Lamp.scheduleId, this)",
            "override val id = R.id.lamp_class",
            "attributeTypeCounts_ = intArrayOf(1, 0, 7, 1)",
            "attributeKeys_ = intArrayOf(R.id.lamp_mode, R.id.lamp_light_color, R.id.lamp_offset, R.id.lamp_schedule)",
            "R.id.lamp_mode to LampMode::class.java,",
            "return arrayOf(Transform.id)",
            "val scheduleData = ExperimentalMapAttributeData<Int, Vector3>(scheduleId)")
        .forEach { assertTrue(lamp.contains(it), it) }
    // Enum values keep their XML order, and only the value with a description gets a KDoc line.
    assertTrue(
        src.resolve("LampMode.kt")
            .readText()
            .contains("enum class LampMode {\n    OFF,\n    /** Steady light */\n    ON,\n}"))
    // ids.xml must declare one id for the component class and one for each attribute.
    val ids = dir.resolve("build/generated/schematized/res/values/ids.xml").readText()
    listOf("lamp_class", "lamp_mode", "lamp_light_color", "lamp_offset", "lamp_schedule").forEach {
      assertTrue(ids.contains("<item type=\"id\" name=\"$it\" />"), it)
    }
  }

  @Test
  fun `an XML the schema rejects fails with its file name`() {
    // The Unknown element is outside the schema. write returns the file, whose path the message
    // must carry.
    val bad = dir.write("src/main/components/Bad.xml", lampXml.replace("<Dependent", "<Unknown"))

    val error =
        assertThrows<IllegalArgumentException> {
          pluginProject(dir).runTasks("generateSchematizedComponents")
        }
    assertEquals("Invalid XML file: $bad", error.message)
  }

  @Test
  fun `config json paths win over src main components`() {
    dir.write("src/main/components/Lamp.xml", lampXml)
    // "../components" is relative to the scenes directory, so it points at dir/components.
    dir.write(
        "scenes/config.json", """{"spatial.editor.customComponentXmlsPath": ["../components"]}""")
    dir.write(
        "components/Fan.xml",
        """<ComponentSchema packageName="f"><Component name="Fan"><IntAttribute name="speed"/></Component></ComponentSchema>""")

    pluginProject(dir).runTasks("generateSchematizedComponents")

    assertEquals(listOf("Fan.kt"), src.list()!!.toList())
  }
}
