package ly.img.android.processor

import com.sun.source.tree.ClassTree
import com.sun.source.util.TreePathScanner
import com.sun.source.util.Trees
import javax.lang.model.element.TypeElement
import javax.lang.model.type.DeclaredType
import javax.lang.model.util.ElementFilter
import ly.img.android.pesdk.annotations.OnEvent

/**
 * Finds the nearest class up the scanned class's superclass chain that declares an OnEvent method;
 * superClassWithOnEventAnnotations is its qualified name, or null when there is none.
 */
class SuperClassTreeScanner : TreePathScanner<Any?, Trees>() {
    var superClassWithOnEventAnnotations: String? = null
        private set

    override fun visitClass(classTree: ClassTree, trees: Trees): Any? {
        var superType = (trees.getElement(currentPath) as? TypeElement)?.superclass
        while (superType is DeclaredType) {
            val superClass = superType.asElement() as TypeElement
            if (ElementFilter.methodsIn(superClass.enclosedElements).any { it.getAnnotation(OnEvent::class.java) != null }) {
                superClassWithOnEventAnnotations = superClass.qualifiedName.toString()
                break
            }
            superType = superClass.superclass
        }
        // Nested classes are not scanned: only the scanned class's own chain counts.
        return null
    }
}
