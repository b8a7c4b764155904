/*
 * Lazily splits a string into pieces of at most 30000 characters; 70000 characters give pieces of
 * 30000, 30000 and 10000.
 */
package ro.dorsaren.micropos

fun MicroPosImportExcel.chunks(value: String): Sequence<String> = sequence {
    var i = 0
    while (i < value.length) {
        var next = (i + 30000).coerceAtMost(value.length)
        // Keep surrogate pairs within the same chunk
        if (next < value.length && value[next - 1].isHighSurrogate()) next--
        yield(value.substring(i, next))
        i = next
    }
}
