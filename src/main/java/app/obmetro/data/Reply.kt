package app.obmetro.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A backend reply: success flag + the human-readable message + any extra fields. */
data class Reply(
    val ok: Boolean,
    val message: String,
    val body: JsonObject = JsonObject(emptyMap()),
) {
    /** True when [key] holds a primitive whose content is "true". */
    fun has(key: String): Boolean = (body[key] as? JsonPrimitive)?.content == "true"
}
