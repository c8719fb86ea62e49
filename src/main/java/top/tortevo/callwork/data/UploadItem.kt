/*
 * Holds one upload record's fields as immutable values, compared by value.
 */
package top.tortevo.callwork.data

data class UploadItem(
    val id: Long,
    val owner: String,
    val uri: String,
    val name: String,
    val state: String,
    val message: String,
    val remote: String,
    val callId: String,
    val hash: String
)
