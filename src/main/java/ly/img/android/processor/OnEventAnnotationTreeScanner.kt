/*
 * Collects the event names given in @OnEvent annotations while walking a Java syntax tree.
 * visitAnnotation reads only the annotation's value argument, either one expression or an array of
 * them, and turns each into a name: the resolved symbol's flat name if there is one, otherwise the
 * expression's source text with surrounding quotes removed. The names go into events, which the
 * caller reads after the scan.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package ly.img.android.processor

import com.sun.source.tree.AnnotationTree
import com.sun.source.tree.AssignmentTree
import com.sun.source.tree.IdentifierTree
import com.sun.source.util.TreePathScanner
import com.sun.source.util.Trees
import com.sun.tools.javac.tree.JCTree.JCFieldAccess
import com.sun.tools.javac.tree.JCTree.JCIdent
import com.sun.tools.javac.tree.JCTree.JCLiteral
import com.sun.tools.javac.tree.JCTree.JCNewArray
import com.sun.tools.javac.tree.TreeInfo

class OnEventAnnotationTreeScanner : TreePathScanner<Any?, Trees>() {
    /**
     * Names pile up over every visit and are never cleared, so one scanner run over several trees
     * holds all their events, duplicates included.
     */
    val events = arrayListOf<String>()

    override fun visitAnnotation(annotationTree: AnnotationTree, trees: Trees): Any? {
        val annotationName = annotationTree.annotationType?.toString() ?: ""
        // This compares the annotation type's source text, so @OnEvent matches but a qualified
        // form such as @pkg.OnEvent does not.
        if (annotationName == annotationOnEvent) {
            for (argument in annotationTree.arguments) {
                if (argument !is AssignmentTree) {
                    continue
                }

                val name = (argument.variable as IdentifierTree).name.toString()
                if (name != "value") {
                    continue
                }

                val eventsNode = argument.expression

                // Check if the node is a NewArray
                if (eventsNode is JCNewArray) {
                    for (element in eventsNode.elems) {
                        // A field or identifier gives its symbol's name; a string literal prints
                        // with its quotes, which are dropped below, so "\"A\"" becomes A.
                        var event = (TreeInfo.symbol(element)?.flatName() ?: element).toString()
                        if (event.startsWith("\"")) {
                            event = event.substring(1, event.length - 1)
                        }
                        events.add(event)
                    }
                } else if (eventsNode is JCFieldAccess || eventsNode is JCIdent || eventsNode is JCLiteral) {
                    var event = (TreeInfo.symbol(eventsNode)?.flatName() ?: eventsNode).toString()
                    if (event.startsWith("\"")) {
                        event = event.substring(1, event.length - 1)
                    }
                    events.add(event)
                }
            }
        }
        // Calling super keeps the walk going into child nodes.
        return super.visitAnnotation(annotationTree, trees)
    }

    companion object {
        private const val annotationOnEvent = "OnEvent"
    }
}
