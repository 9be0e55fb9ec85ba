package ly.img.android.processor

import javax.lang.model.element.Element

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
