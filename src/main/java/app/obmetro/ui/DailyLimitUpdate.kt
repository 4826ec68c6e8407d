/*
 * Function object that applies a daily limit, possibly null, to a JSON object.
 */
package app.obmetro.ui

import app.obmetro.data.setDailyLimit
import kotlinx.serialization.json.JsonObject

internal class DailyLimitUpdate(private val m: Int?) : (JsonObject) -> JsonObject {
  override fun invoke(it: JsonObject): JsonObject = it.setDailyLimit(m)
}
