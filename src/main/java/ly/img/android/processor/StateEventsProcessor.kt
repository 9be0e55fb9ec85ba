package ly.img.android.processor

import java.io.IOException
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.element.Element
import javax.lang.model.element.PackageElement
import javax.lang.model.util.ElementFilter

// The fixed package of the marker classes that record each module's main package.
private const val MODULES_PACKAGE = "ly.img.android.processor.modules"

// The environment that findImglyMainPackageNames was last given; saveImglyMainPackageName writes through it.
private var lastProcessingEnv: ProcessingEnvironment? = null

/**
 * Finds the module's main package and the main packages of the modules compiled before it.
 */
class StateEventsProcessor {
    companion object {
        // The package of BuildConfig, which an Android build generates in each module's main package.
        fun RoundEnvironment.getMainPackage(): String? = rootElements
            .firstOrNull { it.simpleName.contentEquals("BuildConfig") }
            ?.let { (it.enclosingElement as PackageElement).qualifiedName.toString() }

        // The main packages that saveImglyMainPackageName recorded in modules on the class path.
        fun ProcessingEnvironment.findImglyMainPackageNames(mainPackage: String): ArrayList<String> {
            lastProcessingEnv = this
            val markers = elementUtils.getPackageElement(MODULES_PACKAGE)?.enclosedElements ?: emptyList()
            return markers.flatMapTo(arrayListOf()) { marker ->
                ElementFilter.fieldsIn(marker.enclosedElements).filter { it.isString() }.map { it.constantValue as String }
            }
        }

        // Generates a marker class that carries mainPackage in this module's compiled output.
        fun saveImglyMainPackageName(mainPackage: String) {
            val markerName = "\$Module_" + mainPackage.replace('.', '_')
            try {
                lastProcessingEnv!!.filer.createSourceFile("$MODULES_PACKAGE.$markerName").openWriter().use {
                    it.write("package $MODULES_PACKAGE;\npublic final class $markerName {\n" +
                            "    public static final String MAIN_PACKAGE = \"$mainPackage\";\n}\n")
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // The qualified names <package>.<subPackage>.<className> of the classes that exist.
        fun List<String>.searchClassSource(
                processingEnv: ProcessingEnvironment?,
                roundEnvironment: RoundEnvironment,
                subPackage: String,
                className: String
        ): List<String> = map { "$it.$subPackage.$className" }
            .filter { processingEnv?.elementUtils?.getTypeElement(it) != null }
    }
}

// Joins the mapped elements after startWith; an empty iterable gives an empty string.
inline fun <T> Iterable<T>.combineToString(
        startWith: String = "",
        separateBy: String? = null,
        operation: (T) -> String
): String {
    // An empty receiver gives "" without startWith.
    return startWith.takeIf { this.count() > 0 }?.let {
        var accumulator = it
        var needSeparator = false
        for (element in this) {
            if (needSeparator) {
                accumulator += separateBy
            }
            accumulator += operation(element)
            // Without separateBy, no separator is ever added. For example, [1, 2] with startWith
            // "x" and separateBy "," gives "x1,2".
            needSeparator = separateBy != null
        }
        accumulator
    } ?: ""
}

// Joins the mapped elements after startWith; an empty array gives an empty string.
inline fun <T> Array<T>.combineToString(
        startWith: String = "",
        separateBy: String? = null,
        operation: (T) -> String
): String {
    return startWith.takeIf { this.isNotEmpty() }?.let {
        var accumulator = it
        var needSeparator = false
        for (element in this) {
            if (needSeparator) {
                accumulator += separateBy
            }
            accumulator += operation(element)
            needSeparator = separateBy != null
        }
        accumulator
    } ?: ""
}

/**
 * True when every item of elements is present. An empty elements gives true.
 */
fun <T> Iterable<T>.contains(elements: Collection<T>): Boolean {
    if (this is Collection) {
        return this.containsAll(elements)
    }
    return elements.fold(true) { result, item ->
        result && this.contains(item)
    }
}

fun Element.isString(): Boolean {
    // Matches any type whose printed name ends in "String".
    return asType().toString().endsWith("String")
}
