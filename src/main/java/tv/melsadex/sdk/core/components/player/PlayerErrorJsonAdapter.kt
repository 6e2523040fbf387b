/*
 * Converts PlayerError to and from a JSON object with the keys id and message. Reading matches
 * each name against a prebuilt option list and skips unknown keys. When a key appears twice, the
 * last value wins. The error is built only after the object ends, and both fields are required and
 * must not be null.
 */
package tv.melsadex.sdk.core.components.player

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class PlayerErrorJsonAdapter(moshi: Moshi) : JsonAdapter<PlayerError>() {
  /**
   * selectName returns the index in this list, so 0 is id and 1 is message.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "message")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "message")

  /**
   * The capacity 33 is the exact length of the resulting text.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(")
      append("PlayerError")
      append(')')
  }

  override fun fromJson(reader: JsonReader): PlayerError {
    reader.beginObject()

    var id: Int? = null
    var message: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws rather than leaving the field unset.
        0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
            reader)
        1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key missing from the object throws here.
    return PlayerError(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: PlayerError?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
