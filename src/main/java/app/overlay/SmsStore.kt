package app.overlay

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * M-Pesa messages kept while the app UI is not listening, oldest first, as a JSON array in the
 * app's SharedPreferences.
 */
object SmsStore {
  private const val PREFS = "pending_sms_store"
  private const val KEY = "messages"

  @Synchronized
  fun save(context: Context, sms: Map<String, Any?>) {
    val messages = read(context)
    messages.put(toJson(sms))
    write(context, messages)
  }

  /** Files the category under the stored message with this body, or stores a new one. */
  @Synchronized
  fun savePendingMessage(context: Context, arrivalIso: String?, body: String, categoryKey: String) {
    val messages = read(context)
    for (i in 0 until messages.length()) {
      val message = messages.getJSONObject(i)
      if (message.optString("body") == body) {
        message.put("category", categoryKey)
        write(context, messages)
        return
      }
    }
    messages.put(toJson(mapOf("body" to body, "arrivalTime" to arrivalIso, "category" to categoryKey)))
    write(context, messages)
  }

  /** Returns every stored message and empties the store. */
  @Synchronized
  fun takeAll(context: Context): List<Map<String, Any?>> {
    val messages = read(context)
    write(context, JSONArray())
    return (0 until messages.length()).map { i ->
      val message = messages.getJSONObject(i)
      message.keys().asSequence().associateWith { key -> message.get(key).takeIf { it != JSONObject.NULL } }
    }
  }

  private fun toJson(sms: Map<String, Any?>): JSONObject {
    val json = JSONObject()
    for ((key, value) in sms) json.put(key, value ?: JSONObject.NULL)
    return json
  }

  private fun read(context: Context): JSONArray =
    JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))

  private fun write(context: Context, messages: JSONArray) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, messages.toString()).commit()
  }
}
