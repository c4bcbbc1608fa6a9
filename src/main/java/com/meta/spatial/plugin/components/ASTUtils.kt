/*
 * Reads the source file that declares a KSP component class, reparses it as Kotlin PSI, and maps
 * each of its properties to a key string. A property counts only if it is delegated to a call
 * whose callee text ends in "Attribute", and its key is that call's first argument text with
 * double quotes stripped. The caller supplies the class; findClasses locates it by simple name,
 * then getAttributeKeysMapFromAST filters and builds the map. Parsing needs the project from
 * ProjectHelper.
 */
package com.meta.spatial.plugin.components

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.meta.spatial.plugin.ProjectHelper
import java.io.File
import org.jetbrains.kotlin.com.intellij.psi.PsiElement
import org.jetbrains.kotlin.com.intellij.psi.PsiManager
import org.jetbrains.kotlin.com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.com.intellij.testFramework.LightVirtualFile
import org.jetbrains.kotlin.idea.KotlinFileType
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtProperty

class ASTUtils {
  companion object {

    fun getAttributeKeysMap(component: KSClassDeclaration): Map<String, String> {
      // A declaration with no containing file yields an empty map.
      val filePath = component.containingFile?.filePath ?: return emptyMap()
      val fileContents = File(filePath).readText()
      // Matching uses the simple name only, so the first class with that name wins, outer classes
      // before nested ones.
      return parseAsFile(fileContents)
          .findClasses()
          .firstOrNull { it.name == component.simpleName.asString() }
          ?.let { getAttributeKeysMapFromAST(it) } ?: emptyMap()
    }

    private fun getAttributeKeysMapFromAST(componentClass: KtClass): Map<String, String> {
      val map =
          componentClass.declarations
              .filterIsInstance<KtProperty>()
              .filter { property ->
                property.verifyPropertyHasAttributeDelegate()
              } // Filter all the properties for Attributes
              .associate { property ->
                property.name!! to
                    getKeyFromCallExpression(property.delegateExpression as KtCallExpression)
              }
      // A delegate call with no arguments yields an empty key, so that property is dropped here.
      return map.filterValues { it.isNotEmpty() }
    }

    private fun getKeyFromCallExpression(expression: KtCallExpression): String {
      // For example, `by IntAttribute("scale")` gives scale; a named argument keeps its name text.
      return expression.valueArguments.firstOrNull()?.text?.replace("\"", "") ?: ""
    }

    /**
     * The `!!` and the cast in the map step rely on both checks here.
     */
    private fun KtProperty.verifyPropertyHasAttributeDelegate(): Boolean =
        this.name != null &&
            this.delegateExpression is KtCallExpression &&
            (this.delegateExpression as KtCallExpression).calleeExpression?.text?.endsWith(
                "Attribute") == true

    private fun PsiElement.findClasses(): List<KtClass> {
      val classes: List<KtClass> = PsiTreeUtil.getChildrenOfTypeAsList(this, KtClass::class.java)
      // Each level's direct classes come before the classes nested in their bodies.
      return classes + classes.flatMap { it.body?.findClasses().orEmpty() }
    }

    private fun parseAsFile(code: String, path: String = "temp.kt"): KtFile {
      val file = LightVirtualFile(path, KotlinFileType.INSTANCE, code)
      return PsiManager.getInstance(ProjectHelper.getProject()).findFile(file) as KtFile
    }
  }
}
