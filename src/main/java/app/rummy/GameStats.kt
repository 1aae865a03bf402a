/*
 * Keeps per-player statistics for online and local play as integers in the private "SETTINGS"
 * shared preferences, reached through one lazily built instance. initPreferences must run before
 * any counter, average or increment is used, because every one of them reads or writes the
 * preferences directly. Game code reports events through incrementStat. It drops events while a
 * deal is resuming or during a tutorial, and otherwise sends them to the online or local counters.
 * The averages and win percentages read the stored counters back.
 */
package app.rummy

import android.content.Context
import android.content.SharedPreferences
import engine.GameManager

class GameStats {
    /**
     * Set only by initPreferences, and reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preferences: SharedPreferences

    companion object {
        /**
         * The holder object is built on first access to instance, so every caller gets the same
         * GameStats.
         */
        val instance: GameStats by lazy { GameStatsHolder.stats }
    }


    private object GameStatsHolder {
        val stats = GameStats()
    }

    fun initPreferences(context: Context) {
        this.preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
    }

    /**
     * Each assignment goes through its property setter, so every counter is written back as 0 with
     * its own edit; resetOnlineStats does the same for the online keys.
     */
    fun resetLocalStats() {
        localGamePlayed = 0
        localGameWon = 0
        localNumberDealPlayed = 0
        localNumberOfRummy = 0
        localTotalScore = 0
    }

    fun resetOnlineStats() {
        onlineGamePlayed = 0
        onlineGameWon = 0
        onlineNumberDealPlayed = 0
        onlineNumberOfRummy = 0
        onlineTotalScore = 0
    }

    /**
     * Each branch is a read-modify-write through the property getter and setter. stat_value is
     * used only for TOTAL_SCORE, the other listed names add 1, and unlisted names are ignored. For
     * example, TOTAL_SCORE with 40 while online raises ONLINE_TOTAL_SCORE from 100 to 140.
     */
    fun incrementStat(stat: String, stat_value: Int = 1) {
        // The moves of a continued game played again behind the resume screen count nothing twice.
        if (GameManager.getInstance().deal.resuming) return
        if (!GameManager.getInstance().gameOptions.isTutorial) {
            // The online flag at the moment of the call decides which set of counters receives the
            // event.
            if (GameManager.getInstance().onlineState.isOnline) {
                when (stat) {
                    "NUMBER_DEAL_PLAYED" -> onlineNumberDealPlayed++
                    "GAME_PLAYED" -> onlineGamePlayed++
                    "GAME_WON" -> onlineGameWon++
                    "NUMBER_OF_RUMMY" -> onlineNumberOfRummy++
                    "TOTAL_SCORE" -> onlineTotalScore += stat_value
                }
            } else {
                when (stat) {
                    "NUMBER_DEAL_PLAYED" -> localNumberDealPlayed++
                    "GAME_PLAYED" -> localGamePlayed++
                    "GAME_WON" -> localGameWon++
                    "NUMBER_OF_RUMMY" -> localNumberOfRummy++
                    "TOTAL_SCORE" -> localTotalScore += stat_value
                }
            }
        }
    }

    /**
     * Each counter reads its key with 0 as the default when it has never been written. The setter
     * uses apply, so later reads see the new value at once while the disk write happens in the
     * background.
     */
    var onlineNumberDealPlayed: Int
        get() {
            return preferences.getInt("ONLINE_NUMBER_DEAL_PLAYED", 0)
        }
        set(value) {
            preferences.edit().putInt("ONLINE_NUMBER_DEAL_PLAYED", value).apply()
        }

    var  onlineGamePlayed: Int
        get() {
            return preferences.getInt("ONLINE_GAME_PLAYED", 0)
        }
        set(value) {
            preferences.edit().putInt("ONLINE_GAME_PLAYED", value).apply()
        }

    var  onlineGameWon: Int
        get() {
            return preferences.getInt("ONLINE_GAME_WON", 0)
        }
        set(value) {
            preferences.edit().putInt("ONLINE_GAME_WON", value).apply()
        }

    var  onlineNumberOfRummy: Int
        get() {
            return preferences.getInt("ONLINE_NUMBER_OF_RUMMY", 0)
        }
        set(value) {
            preferences.edit().putInt("ONLINE_NUMBER_OF_RUMMY", value).apply()
        }

    var  onlineTotalScore: Int
        get() {
            return preferences.getInt("ONLINE_TOTAL_SCORE", 0)
        }
        set(value) {
            preferences.edit().putInt("ONLINE_TOTAL_SCORE", value).apply()
        }

    fun getOnlineAverageScore(): Float {
        val numberDealPlayed: Int = preferences.getInt("ONLINE_NUMBER_DEAL_PLAYED", 0)
        val score: Int = preferences.getInt("ONLINE_TOTAL_SCORE", 0)
        // The fraction is kept: 250 points over 3 deals gives about 83.33. The zero check avoids
        // dividing by zero.
        return if (numberDealPlayed == 0 || score == 0) 0F else score.toFloat() / numberDealPlayed
    }

    /**
     * Games won as a percentage of games played: 3 wins in 4 games gives 75.0, and with no games
     * or no wins the result is 0.
     */
    fun getOnlineWinPercentage(): Float {
        val gamePlayed: Int = preferences.getInt("ONLINE_GAME_PLAYED", 0)
        val gameWon: Int = preferences.getInt("ONLINE_GAME_WON", 0)
        return if (gamePlayed == 0 || gameWon == 0) 0F else gameWon * 100.0f / gamePlayed
    }

    /**
     * The local counters mirror the online ones under keys with the LOCAL_ prefix.
     */
    var localNumberDealPlayed: Int
        get() {
            return preferences.getInt("LOCAL_NUMBER_DEAL_PLAYED", 0)
        }

        set(value) {
            preferences.edit().putInt("LOCAL_NUMBER_DEAL_PLAYED", value).apply()
        }

    var localGamePlayed: Int
        get() {
            return preferences.getInt("LOCAL_GAME_PLAYED", 0)
        }
        set(value) {
            preferences.edit().putInt("LOCAL_GAME_PLAYED", value).apply()
        }

    var  localGameWon: Int
        get() {
            return preferences.getInt("LOCAL_GAME_WON", 0)
        }
        set(value) {
            preferences.edit().putInt("LOCAL_GAME_WON", value).apply()
        }

    var  localNumberOfRummy: Int
        get() {
            return preferences.getInt("LOCAL_NUMBER_OF_RUMMY", 0)
        }
        set(value) {
            preferences.edit().putInt("LOCAL_NUMBER_OF_RUMMY", value).apply()
        }

    var  localTotalScore: Int
        get() {
            return preferences.getInt("LOCAL_TOTAL_SCORE", 0)
        }
        set(value) {
            preferences.edit().putInt("LOCAL_TOTAL_SCORE", value).apply()
        }

    fun getLocalAverageScore(): Float {
        val numberDealPlayed: Int = preferences.getInt("LOCAL_NUMBER_DEAL_PLAYED", 0)
        val score: Int = preferences.getInt("LOCAL_TOTAL_SCORE", 0)
        // As the online average, so 7 points over 2 deals gives 3.5.
        return if (numberDealPlayed == 0 || score == 0) 0F else score.toFloat() / numberDealPlayed
    }

    /**
     * Same formula as the online percentage, applied to the LOCAL_ keys.
     */
    fun getLocalWinPercentage(): Float {
        val gamePlayed: Int = preferences.getInt("LOCAL_GAME_PLAYED", 0)
        val gameWon: Int = preferences.getInt("LOCAL_GAME_WON", 0)
        return if (gamePlayed == 0 || gameWon == 0) 0F else gameWon * 100.0f / gamePlayed
    }
}
