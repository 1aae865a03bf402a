package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.util.UUID
import kotlin.random.Random
import model.GameInfo
import model.LinkPlayerRequest
import model.MatchMakingRequest
import model.MatchMakingResult
import model.PlayerRanking
import model.PrivateGame
import model.RefreshRequest
import model.RegisterRequest
import model.RegisterResponse
import model.Session
import model.Status
import model.Tournament
import model.TournamentRanking
import model.TournamentResult
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * STAND-IN for the game server, which can't be had here. It answers the app's REST calls
 * (app.network.GameApi) over okhttp's MockWebServer, keeping everything in memory: players with
 * coins and session tokens, the coins they are given or pay (a payment the coins don't cover is
 * refused), the avatars they buy and the reaction they choose, the 401 for a bad or expired token, session refresh, account links,
 * tournaments with registration, rankings and rewards, private rooms, and the status that asks for
 * an update when the App-Version header is older than [minAppVersion]. Its WebSocket side plays
 * the tables of online games: matchmaking puts a player in a game whose empty seats get bots; the
 * game starts (seed from [seed], dealer, the device that plays the bots) once every player's device
 * has joined; each move is kept with its index and player and relayed to the table, a reaction
 * goes to the other devices with its player; a device
 * that joins again gets the moves since its last index. Every answer is computed from the requests
 * so far. Time only moves through [advance]; tournaments end through [endTournament]; a
 * network failure is [drop].
 */
class GameServer(private val minAppVersion: String = "1.0.0", seed: Long = 1) : Dispatcher() {
    private class Player(val info: GameInfo, var passwordHash: String? = null)
    private class Login(var playerId: String, var token: String, val refreshToken: String, var issued: Long, val created: Long)
    private class Cup(val tournament: Tournament, val rows: MutableList<GameInfo> = mutableListOf())
    private class Room(val game: PrivateGame, val seats: MutableList<String>, val pending: MutableSet<String> = mutableSetOf())
    private class Table(val humans: List<String>) {
        val sockets = LinkedHashMap<String, WebSocket>()
        var players = listOf<GameInfo>()
        var master = ""
        val history = mutableListOf<Map<String, Any?>>()
        var scores: Any? = null
    }

    private val gson = Gson()
    private val accounts = LinkedHashMap<String, Player>()
    private val logins = mutableListOf<Login>()
    private val cups = mutableListOf<Cup>()
    private val rooms = mutableListOf<Room>()
    private val matches = mutableListOf<Room>()
    private val tables = HashMap<String, Table>()
    private val random = Random(seed)
    private var ids = 0
    private var now = 0L

    init {
        openTournament("Weekly cup", 10)
    }

    /** Serves on 127.0.0.1; port 0 takes a free one. */
    fun start(port: Int = 0) = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), port)
    }

    @Synchronized fun advance(millis: Long) {
        now += millis
    }

    @Synchronized fun openTournament(name: String, totalGames: Int) = "t${++ids}".also { cups += Cup(Tournament(it, name, totalGames)) }

    /** Ends a tournament: each player gets a result with their rank, score and reward to claim. */
    @Synchronized fun endTournament(id: String) {
        val cup = cups.first { it.tournament.id == id }
        cups -= cup
        cup.rows.sortedByDescending { it.score }.forEachIndexed { i, row ->
            val info = accounts[row.id]?.info ?: return@forEachIndexed
            info.tournaments += TournamentResult(i + 1, cup.tournament, row.score, REWARDS.getOrElse(i) { 0 })
        }
    }

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = request.body.clone().readUtf8()
        if (HEADERS.any { request.getHeader(it) == null }) return reply(400, "missing header")
        return when ("${request.method} ${url.encodedPath}") {
            "POST /auth/register" -> register(gson.fromJson(body, RegisterRequest::class.java))
            "POST /auth/refresh-session" -> {
                val login = logins.find { it.refreshToken == gson.fromJson(body, RefreshRequest::class.java).refreshToken }
                when {
                    login == null -> reply(404, "no such session")
                    now - login.created >= REFRESH_LIFE -> reply(401, "session expired")
                    else -> {
                        login.token = UUID.randomUUID().toString()
                        login.issued = now
                        reply(200, Session(login.token, login.refreshToken))
                    }
                }
            }
            else -> {
                val login = logins.find { it.token == request.getHeader("Authorization") }
                if (login == null || now - login.issued >= TOKEN_LIFE) reply(401, "bad or expired token")
                else if (request.getHeader("Upgrade") == "websocket") join(url, login.playerId)
                else answer("${request.method} ${url.encodedPath}", url, body, login, request.getHeader("App-Version")!!)
            }
        }
    }

    private fun answer(call: String, url: HttpUrl, body: String, login: Login, version: String): MockResponse {
        val me = accounts.getValue(login.playerId)
        val size = url.queryParameter("size")?.toInt() ?: 10
        return when (call) {
            "GET /player" -> reply(200, me.info.apply { status = Status(if (older(version)) "update_required" else "ok") })
            "PUT /player" -> {
                val put = gson.fromJson(body, JsonObject::class.java)
                val claimed = put.get("claimTournament")?.asString
                me.info.tournaments.find { it.tournament.id == claimed }?.let {
                    me.info.coins += it.reward
                    me.info.tournaments -= it
                }
                val paid = (put.get("price")?.asInt ?: 0) - (put.get("coins")?.asInt ?: 0)
                if (paid > me.info.coins) return reply(402, "too few coins")
                me.info.coins -= paid
                put.get("avatar")?.asString?.let { me.info.avatars += it; me.info.avatar = it }
                put.get("reaction")?.asString?.let { me.info.reaction = it }
                reply(200, me.info)
            }
            "DELETE /player" -> {
                accounts -= me.info.id
                login.playerId = newPlayer(me.info.country).info.id
                reply(200, accounts.getValue(login.playerId).info)
            }
            "POST /player/link" -> link(gson.fromJson(body, LinkPlayerRequest::class.java), me, login)
            "GET /player/ranking" -> reply(200, PlayerRanking(accounts.values.map { it.info }.sortedByDescending { it.coins }.take(size)))
            "GET /tournament" -> reply(200, cups.map { tournament(it, me) })
            "POST /tournament/register" -> {
                val cup = cups.find { it.tournament.id == url.queryParameter("tournament_id") } ?: return reply(404, "no such tournament")
                if (cup.rows.none { it.id == me.info.id }) cup.rows += copy(me.info).apply { score = 0; gamesPlayed = 0 }
                reply(200, tournament(cup, me))
            }
            "GET /tournament/ranking" -> {
                val id = url.queryParameter("tournament_id")
                val cup = cups.find { id == null || it.tournament.id == id } ?: return reply(404, "no such tournament")
                reply(200, TournamentRanking(cup.rows.sortedByDescending { it.score }.take(size)))
            }
            "GET /game/private" -> reply(200, rooms.map { game(it) })
            "POST /game/match-making" -> matchMaking(gson.fromJson(body, MatchMakingRequest::class.java), me.info.id)
            else -> reply(404, "no such call")
        }
    }

    private fun register(request: RegisterRequest): MockResponse {
        val player = newPlayer(request.country)
        val login = Login(player.info.id, UUID.randomUUID().toString(), UUID.randomUUID().toString(), now, now)
        logins += login
        return reply(200, RegisterResponse(login.token, login.refreshToken))
    }

    private fun newPlayer(country: String) = "p${++ids}".let { id ->
        Player(GameInfo(id = id, name = "Player$ids", nameColor = "white", country = country, coins = START_COINS)).also { accounts[id] = it }
    }

    /** Link, override, retrieve or update the e-mail and password hash of an account. */
    private fun link(request: LinkPlayerRequest, me: Player, login: Login): MockResponse {
        val owner = accounts.values.find { it.info.accountName == request.email }
        val rightPassword = owner?.passwordHash == request.password
        when (request.action) {
            null -> if (owner != null || me.info.accountName != null) return reply(409, "already linked")
            "override" -> if (owner != null && owner !== me && !rightPassword) return reply(403, "bad credentials")
            "retrieve" -> {
                if (owner == null || !rightPassword) return reply(403, "bad credentials")
                login.playerId = owner.info.id
                return reply(200, owner.info)
            }
            "update" -> if (me.info.accountName == null || (owner != null && owner !== me)) return reply(403, "bad credentials")
            else -> return reply(400, "unknown action")
        }
        owner?.info?.accountName = null
        me.info.accountName = request.email
        me.passwordHash = request.password
        return reply(200, me.info)
    }

    /** Create a room (name), join one (gameId), or, as its host, accept or refuse a player; with neither name nor gameId, a game to play now. */
    private fun matchMaking(request: MatchMakingRequest, me: String): MockResponse {
        if (request.name == null && request.gameId == null) {
            val match = Room(PrivateGame("g${++ids}", "", me), mutableListOf(me))
            matches += match
            return reply(200, MatchMakingResult(game(match)))
        }
        if (request.name != null) {
            if (request.name.isBlank()) return reply(400, "no name")
            val room = Room(PrivateGame("g${++ids}", request.name, me, aiLevel = request.aiLevel ?: 0), mutableListOf(me))
            rooms += room
            return reply(200, MatchMakingResult(game(room)))
        }
        val room = rooms.find { it.game.id == request.gameId } ?: return reply(404, "no such room")
        val answered = request.accept ?: request.refuse
        when {
            answered != null -> {
                if (room.game.hostId != me || answered !in room.pending) return reply(403, "not yours to answer")
                room.pending -= answered
                if (request.refuse != null) room.seats -= answered
            }
            me in room.seats -> {}
            room.seats.size >= room.game.maxPlayers -> return reply(409, "room full")
            else -> {
                room.seats += me
                room.pending += me
            }
        }
        return reply(200, MatchMakingResult(game(room)))
    }

    /** A cut of a player's connections, as a network failure: what they still carry is lost. */
    @Synchronized fun drop(playerId: String) = tables.values.forEach { it.sockets.remove(playerId)?.close(1001, null) }

    /** The moves of a game so far, and the scores of its end as the last device sent them. */
    @Synchronized fun moves(gameId: String) = tables[gameId]?.history?.toList() ?: emptyList()
    @Synchronized fun scores(gameId: String) = tables[gameId]?.scores

    /** A player's device joins the table of a game, or joins it again after a drop. */
    private fun join(url: HttpUrl, me: String): MockResponse {
        val room = (rooms + matches).find { it.game.id == url.pathSegments.last() } ?: return reply(404, "no such game")
        if (me !in room.seats - room.pending) return reply(403, "not a player of this game")
        val table = tables.getOrPut(room.game.id) { Table(room.seats - room.pending) }
        val lastIndex = url.queryParameter("last_index")?.toInt() ?: 0
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(this@GameServer) {
                table.sockets[me] = webSocket
                if (table.players.isNotEmpty()) {
                    val missed = table.history.filter { (it["index"] as Number).toInt() >= lastIndex }
                    webSocket.send(gson.toJson(mapOf("event" to "resume", "history" to missed, "master" to table.master)))
                } else if (table.sockets.keys.containsAll(table.humans)) start(room, table)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@GameServer) {
                if (table.sockets[me] !== webSocket) return
                @Suppress("UNCHECKED_CAST")
                val message = gson.fromJson(text, Map::class.java) as Map<String, Any?>
                if (message["event"] == "end") end(table, me, message["scores"] as List<*>)
                // A reaction is no move: the other devices of the table get it with its player
                else if (message["event"] == "react") table.sockets.filterKeys { it != me }.values.forEach { it.send(gson.toJson(message + ("player" to me))) }
                else if (message.containsKey("index")) {
                    val move = message + ("player" to (message["ia"] ?: me))
                    table.history += move
                    table.sockets.values.forEach { it.send(gson.toJson(move)) }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = left(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(webSocket)

            private fun left(webSocket: WebSocket) {
                synchronized(this@GameServer) { table.sockets.remove(me, webSocket) }
            }
        })
    }

    private fun start(room: Room, table: Table) {
        val bots = (table.humans.size until room.game.maxPlayers).map { GameInfo(id = "bot${++ids}", name = "Bot ${it + 1}", rank = DRAW_THRESHOLDS[room.game.aiLevel], isBot = true) }
        table.players = table.humans.map { copy(accounts.getValue(it).info) } + bots
        table.master = table.humans.first()
        val start = mapOf("event" to "start", "game_id" to room.game.id, "seed" to random.nextInt(1_000_000),
            "dealer" to random.nextInt(table.players.size), "master" to table.master, "players" to table.players)
        table.sockets.values.forEach { it.send(gson.toJson(start)) }
    }

    /** The end of a game: its scores are kept, and the sender's own score moves his rank. */
    private fun end(table: Table, me: String, scores: List<*>) {
        table.scores = scores
        val mine = scores.map { it as Map<*, *> }.find { it["player_id"] == me } ?: return
        accounts[me]?.info?.let { it.rank = maxOf(0, it.rank + (mine["score"] as Number).toInt()) }
    }

    private fun tournament(cup: Cup, me: Player) = cup.tournament.run { Tournament(id, name, totalGames, cup.rows.any { it.id == me.info.id }) }

    private fun game(room: Room) = room.game.run {
        PrivateGame(id, name, hostId, maxPlayers, aiLevel, room.seats.mapNotNull { accounts[it]?.info }.map {
            copy(it).apply { isOffline = id in room.pending; score = coins }
        })
    }

    private fun copy(info: GameInfo) = gson.fromJson(gson.toJson(info), GameInfo::class.java)

    private fun older(version: String): Boolean {
        val (a, b) = listOf(version, minAppVersion).map { v -> v.split('.').map { it.toIntOrNull() ?: 0 } }
        return (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 } - b.getOrElse(it) { 0 } }.firstOrNull { it != 0 }?.let { it < 0 } ?: false
    }

    private fun reply(code: Int, body: Any) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
        .setBody(if (body is String) gson.toJson(mapOf("error" to body)) else gson.toJson(body))

    companion object {
        val HEADERS = listOf("Platform", "Game", "App-Version")
        const val TOKEN_LIFE = 3_600_000L
        const val REFRESH_LIFE = 30 * 24 * 3_600_000L
        const val START_COINS = 1000
        val REWARDS = listOf(500, 250, 100)
        /** A room's bots play at its AI level (easy, normal, hard): their rank is the draw threshold of that level. */
        val DRAW_THRESHOLDS = listOf(0, 14, 100)
    }
}
