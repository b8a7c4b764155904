/*
 * Emits a format row, then the metadata JSON as numbered Catalog fragment rows.
 */
package ro.dorsaren.micropos

import org.json.JSONObject

fun metadataRows(metadata: JSONObject) = sequence {
    yield(listOf("Format", "micropos-import-excel", 1))
    var index = 0
    for (part in MicroPosImportExcel.chunks(metadata.toString())) yield(listOf("Catalog", index++, part))
}
