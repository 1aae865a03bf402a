/*
 * Holds a player index and name, and replaces both only when the JSON object carries both keys.
 */
package app.rummy

import com.google.gson.JsonObject

class PlayerInfo {
    var playerIndex: Int = 0
    var name: String = ""

    fun parseJson(json: JsonObject) {
        if (json.has("playerIndex") && json.get("playerIndex") != null) {
            if (json.has("name") && json.get("name") != null) {
                playerIndex = json.get("playerIndex").asInt
                name = json.get("name").asString
            }
        }
    }
}
