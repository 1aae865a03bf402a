/*
 * Snapshots the current game into this object and stores it with Gson as one JSON string under the
 * key gameSave, in private SharedPreferences named after the application info name. saveGame
 * copies settings, players and the first player's hand from GameManager's current deal.
 * recordEvent keeps a move log that is saved along with them. Loader.load rebuilds an instance
 * through loadFromJson, which accepts a save only when every expected key is present.
 */
package app.rummy

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import engine.ActionType
import engine.GameEvent
import engine.GameManager

import game.board.Card
import game.board.GameSaveBase
import game.board.Hand
import app.rummy.OnlineGameDeal as GameDeal


import app.viewmodel.AppViewModel

// Field names are the keys of the JSON save
class GameState : GameSaveBase {
    override var hasCurrentGame: Boolean = false
    var nbPlayer: Int = 4
        private set
    override var gameType: String = "Quick"
    var playerArray = ArrayList<PlayerInfo>()
        private set
    private var maxPoints: Int = 0
    override var nbRandomAsked: Int = 0
    var eventHistory = ArrayList<HashMap<String, Any>>()
        private set
    var playerCards: ArrayList<Int> = ArrayList<Int>() // Player hand card codes
        private set
    var onlinePlayerCards: ArrayList<Int> = ArrayList<Int>() // Player hand card codes for online games
        private set
    var onlineRound: Int = 0 // Current round for online games
        private set
    /**
     * Stays Long.MIN_VALUE until loadFromJson reads a saved seed; saveGame itself does not set it.
     */
    override var seed: Long = Long.MIN_VALUE

    /**
     * Gathers only the state listed below; onlinePlayerCards, onlineRound, eventHistory and seed
     * are written as they stand, and commit writes synchronously before returning.
     */
    override fun saveGame() {
        // save a game
        hasCurrentGame = true
        val gm = GameManager.getInstance()
        val board = gm.getCurrentDeal() as GameDeal
        val rules = gm.getRules()
        maxPoints = rules.getMaxPoints()
        gameType = gm.getGameType().name
        nbPlayer = board.getNbPlayers()
        playerArray = ArrayList()

        for (p in board.getPlayers()) {
            val pi = PlayerInfo()
            pi.playerIndex = p.getIndex()
            pi.name = p.name
            playerArray.add(pi)
        }
        
        // Save player hand cards
        playerCards = ArrayList()
        // Only the player at list position 0 has its hand saved, as card codes.
        val player0 = board.getPlayers()[0]
        for (card in player0.hand.cards) {
            playerCards.add(card.getCode())
        }
        
        // save changes persistent
        val context = AppViewModel.getInstance().getApp()
        val sp = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("gameSave", Gson().toJson(this))
        editor.commit()
    }

    override fun clearCurrentGame() {
    }

    /**
     * Resets only the in-memory lists it names and removes the gameSave key; playerCards, seed and
     * the scalar fields keep their values until overwritten.
     */
    override fun deleteSave() {
        // clear game save component
        hasCurrentGame = false
        eventHistory.clear()
        playerArray.clear()
        onlinePlayerCards.clear()
        // clear game save in persistent memory
        AppViewModel.getInstance().getApp().baseContext
        val context = AppViewModel.getInstance().getApp()
        val sp = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE)
        val editor = sp.edit()
        val gson = Gson()
        editor.remove("gameSave")
        editor.commit()
    }

    fun isValid(): Boolean {
        // Example: nbPlayer 3 with three entries indexed 0 to 2 and non-empty names passes, while
        // an entry with index 3 or an empty name fails.
        if (nbPlayer < 2 || nbPlayer > 4) {
            return false
        }
        if (playerArray.size != nbPlayer) {
            return false
        }
        for (player in playerArray) {
            if (player.playerIndex < 0 || player.playerIndex >= nbPlayer) {
                return false
            }
            if (player.name.isEmpty()) {
                return false
            }
        }
        return true
    }

    fun loadFromJson(json: JsonObject) {
        // All eleven keys must be present and non-null. If any is missing, the method returns at
        // once and the fields keep their defaults, so hasCurrentGame stays false on a fresh
        // instance.
        if (!json.has("hasCurrentGame") || json["hasCurrentGame"] == null ||
            !json.has("nbPlayer") || json["nbPlayer"] == null ||
            !json.has("maxPoints") || json["maxPoints"] == null ||
            !json.has("gameType") || json["gameType"] == null ||
            !json.has("seed") || json["seed"] == null ||
            !json.has("nbRandomAsked") || json["nbRandomAsked"] == null ||
            !json.has("playerArray") || json["playerArray"] == null ||
            !json.has("eventHistory") || json["eventHistory"] == null
            || !json.has("playerCards") || json["playerCards"] == null
            || !json.has("onlinePlayerCards") || json["onlinePlayerCards"] == null
            || !json.has("onlineRound") || json["onlineRound"] == null
        ) return
        hasCurrentGame = true
        val gson = Gson()
        hasCurrentGame = json["hasCurrentGame"].asBoolean
        maxPoints = json["maxPoints"].asInt
        nbPlayer = json["nbPlayer"].asInt
        var gt = json["gameType"].asString
        gameType = gt
        seed = json["seed"].asLong
        nbRandomAsked = json["nbRandomAsked"].asInt
        onlineRound = json["onlineRound"].asInt
        val playerCardsJson = json["playerCards"].asJsonArray
        playerCards.clear()
        for (h in playerCardsJson) {
            playerCards.add(h.asInt)
        }
        val onlinePlayerCardsJson = json["onlinePlayerCards"].asJsonArray
        onlinePlayerCards.clear()
        for (h in onlinePlayerCardsJson) {
            onlinePlayerCards.add(h.asInt)
        }
        val eventHistoryJson = json["eventHistory"].asJsonArray
        eventHistory.clear()
        for (h in eventHistoryJson) {
            // The raw HashMap target makes Gson use untyped values, so numbers such as card codes
            // come back as Double, not Int.
            val hm = gson.fromJson(h, HashMap<String, Any>().javaClass)
            eventHistory.add(hm)
        }
        val playerArrayJson = json["playerArray"].asJsonArray
        if (playerArrayJson.isJsonNull || !playerArrayJson.isJsonArray) {
            hasCurrentGame = false
            return
        }
        playerArray.clear()
        for (h in playerArrayJson) {
            val pi = PlayerInfo()
            // A non-object entry marks the save as unusable and stops parsing, leaving the players
            // already read in playerArray.
            if (h.isJsonNull || !h.isJsonObject) {
                hasCurrentGame = false
                break
            }
            pi.parseJson(h.asJsonObject)
            playerArray.add(pi)
        }
    }

    fun recordEvent(gameEvent: GameEvent) {
        val at = gameEvent.action
        // Cancelling drops the last logged entry, whatever it was; on an empty history removeLast
        // throws NoSuchElementException.
        if (at == ActionType.CancelPlay || at == ActionType.CancelDraw) {
            eventHistory.removeLast()
        }
        if (at == ActionType.Play) {
            var list = ArrayList<Int>()
            for (c in gameEvent.getCards()) {
                list.add(c.getCode())
            }
            // The keys are short: e is the event kind, c the card codes, po the position and p the
            // player. For example, cards coded 5 and 6 played at position 2 by player 1 give
            // {e=play, c=[5, 6], po=2, p=1}.
            val map = hashMapOf<String, Any>("e" to "play", "c" to list, "po" to gameEvent.getPosition(), "p" to gameEvent.getPlayer())
            var c: Card? = null
            var cl = gameEvent.getExtraCards()
            // rc is added only when there are extra cards and the list has a first card.
            if (cl != null)
                c = cl.firstOrNull()
            if (c != null)
                map["rc"] = c.getCode()
            eventHistory.add(map)
        } else if (at == ActionType.Draw) {
            val map = hashMapOf<String, Any>("e" to "draw", "po" to gameEvent.getPosition(), "p" to gameEvent.getPlayer())
            eventHistory.add(map)
        }
    }

    /**
     * Refreshes the online fields from the current deal's first player and round; nothing is
     * written to storage until saveGame serializes this object.
     */
    fun loadOnlineState() {
        val board = GameManager.getInstance().getCurrentDeal()
        onlinePlayerCards = ArrayList()
        val player0 = board.getPlayers()[0]
        for (card in player0.hand.cards) {
            onlinePlayerCards.add(card.getCode())
        }
        onlineRound = board.getRound()
    }

    /** One empty hand per saved player, dealt again from the saved seed. */
    val savedHands: ArrayList<Hand>
        get() {
            // Builds a new list on every read, holding nbPlayer empty RummyGame instances.
            val hands = ArrayList<Hand>()
            for (i in 0 until nbPlayer) hands.add(RummyGame())
            return hands
        }

    fun clearHistory() {
        eventHistory.clear()
    }

    companion object Loader {
        fun load(): GameState {
            val context = AppViewModel.getInstance().getApp()
            val sp = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE)
            val rawData = sp.getString("gameSave", null)
            // With no stored save, the result is a default GameState whose hasCurrentGame is
            // false.
            if (rawData== null) {
                return GameState()
            }
            val json = JsonParser.parseString(rawData).asJsonObject
            if (json.isJsonNull || !json.isJsonObject) {
                return GameState()
            }
            val gs = GameState()
            gs.loadFromJson(json)
            return gs
        }
    }
}
