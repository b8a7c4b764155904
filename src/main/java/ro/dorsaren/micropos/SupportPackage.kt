/*
 * Result of a support export: archive bytes, text preview and metadata.
 */
package ro.dorsaren.micropos

data class SupportPackage(
    val bytes: ByteArray,
    val preview: String,
    val metadata: Map<String, String>
)
