// A local stand-in for the app's backend and media host (JSON API, audio manifests, audio, images), for runs and tests.
package app.elmenix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    private class Fail(val status: Int, message: String) : Exception(message)
    private class Challenge(val email: String, val code: String, val expires: Long)
    private class Access(val user: String, val refresh: String, val expires: Long)
    private class Lease(val user: String, val course: Int, val module: String, var sequence: Int)
    private class Study(val user: String, val course: Int, val module: String, var seconds: Int, var seen: Long)
    private class Attempt(val id: String, val answers: JSONObject = JSONObject())
    private class Account(val id: String, val email: String) {
        var nickname = email.substringBefore("@")
        var avatar = ""
        var preferences = obj("language" to "", "topic" to "", "speed" to 1.0, "loop" to false, "soundEffects" to true)
        var dailyGoal = 900
        var weeklyGoal = 6300
        val studyByDay = sortedMapOf<LocalDate, Int>()
        val studied = mutableMapOf<String, Int>() // "course/module" -> seconds reported by learning sessions
        val heard = mutableMapOf<String, MutableList<DoubleArray>>() // "course/module" -> merged audio ranges
        val practice = mutableMapOf<Int, MutableSet<Int>>() // course -> correctly answered question ids
        var availableSeconds = 0
        var tickets = 0
        val counts = linkedMapOf<String, Int>()
        val rewardResults = mutableMapOf<String, JSONObject>()
        var level = ""
        var revision = 0
        var attempts = 0
        var active: Attempt? = null
        val history = JSONArray()
        val feedback = mutableMapOf<String, JSONObject>()
    }

    /**
     * Every catalog unit, lesson, placement question, reward theme and setting is read once from
     * the bundled stub-data.json resource, so this server's content is fixed for its lifetime and
     * is the same for every account.
     */
    private val data = JSONObject(StubServer::class.java.getResourceAsStream("/stub-data.json")!!.reader(Charsets.UTF_8).readText())
    private val units = data.getJSONArray("units").list()
    private val lessons = data.getJSONArray("lessons").list().associateBy { it.getInt("id") }
    private val questions = data.getJSONArray("placement").list()
    private val themes = data.getJSONArray("themes").list()
    private val settings = data.getJSONObject("settings")
    private val random = SecureRandom()
    private val lock = Any()
    /**
     * Accounts, codes, tokens, leases and study sessions live only in these maps. Nothing survives
     * stop() or a new StubServer. Within one instance, accounts made by earlier calls remain, and
     * TestServer keeps one instance per class loader.
     */
    private val accounts = mutableMapOf<String, Account>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val mailed = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val accessTokens = mutableMapOf<String, Access>()
    private val leases = mutableMapOf<String, Lease>()
    private val studies = mutableMapOf<String, Study>()
    private var nextUser = 1000
    private var nextFeedback = 1
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val origin: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): StubServer {
        val pool = Executors.newFixedThreadPool(8) { Thread(it, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            executor = pool
            // The API and the media are served from one origin here, split only on the /api/
            // prefix, which is why TestServer and ShowApp point both elmenix.origin and
            // elmenix.media at this single address.
            createContext("/") { ex -> try { if (ex.requestURI.rawPath.startsWith("/api/")) api(ex) else media(ex) } finally { ex.close() } }
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    /** The last sign-in code "mailed" to this address, or null. */
    fun codeFor(email: String): String? = synchronized(lock) { mailed[email.trim().lowercase()] }

    // ---------------------------------------------------------------- transport

    private class Req(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val ex: HttpExchange) {
        fun q(name: String) = query[name].orEmpty()
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun cookie(name: String): String? = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter("=")
    }

    private fun api(ex: HttpExchange) {
        val cookies = mutableListOf<String>()
        val (status, out) = try {
            val text = ex.requestBody.reader(Charsets.UTF_8).readText()
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw Fail(400, "Invalid JSON body.") }
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val req = Req(ex.requestMethod.uppercase(), ex.requestURI.path.removePrefix("/api/app/v1"), query, body, ex)
            val result = synchronized(lock) { handle(req, cookies) }
            val envelope = JSONObject().put("data", result)
            // The language options are also given at the top level (either reading of the envelope works).
            if (req.path == "/language-options") (result as JSONObject).keys().forEach { envelope.put(it, result.get(it)) }
            200 to envelope
        } catch (f: Fail) {
            f.status to obj("error" to obj("message" to f.message))
        } catch (e: Exception) {
            e.printStackTrace()
            500 to obj("error" to obj("message" to "Server error: ${e.message}"))
        }
        cookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
        send(ex, status, "application/json; charset=utf-8", out.toString().toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun handle(req: Req, cookies: MutableList<String>): Any {
        val key = "${req.method} ${req.path}"
        fun at(pattern: String) = Regex(pattern).matchEntire(key)?.groupValues
        when (key) {
            "POST /auth/email/send-code" -> return sendCode(req.body)
            "POST /auth/email/verify-code" -> return verifyCode(req.body, cookies)
            "POST /auth/refresh" -> return refresh(req, cookies)
            "POST /auth/logout" -> return logout(req, cookies)
            "GET /language-options" -> return obj("version" to 1, "revision" to data.getJSONObject("language_options").getString("revision"),
                "languages" to JSONArray(data.getJSONObject("language_options").getJSONArray("codes").strings().map { obj("code" to it, "enabled" to true) }))
            "GET /avatars" -> return data.getJSONArray("avatars")
        }
        val a = account(req)
        val b = req.body
        when (key) {
            "GET /me/preferences" -> return a.preferences
            "PUT /me/preferences" -> { a.preferences = JSONObject(b.toString()); return a.preferences }
            "GET /me/rewards" -> return rewards(a)
            "POST /me/rewards/draw", "POST /me/rewards/redeem" -> return reward(a, key.substringAfterLast("/"), b)
            "GET /me/permissions" -> return obj("learning" to true)
            "GET /model" -> return obj("generation_packs" to JSONArray(themes))
            "GET /content/en/filters" -> return obj("tags" to JSONArray(TAGS.filter { tag -> units.any { it.getString("category") == req.q("category").ifEmpty { "system" } && tag in it.getJSONArray("tags").strings() } }))
            "GET /content/en/units" -> return unitPage(req)
            "GET /me/placement", "POST /me/placement", "PUT /me/placement" -> return placement(a, req.method, b)
            "POST /me/audio-progress" -> return openLease(a, b)
            "PUT /me/audio-progress" -> return reportAudio(a, b)
            "POST /me/learning/sessions" -> return openStudy(a, b)
            "GET /me/learning/progress" -> return learning(a)
            "PUT /me/learning/goals" -> {
                a.dailyGoal = b.optInt("daily_goal_seconds", a.dailyGoal).coerceAtLeast(60)
                a.weeklyGoal = b.optInt("weekly_goal_seconds", a.weeklyGoal).coerceAtLeast(60)
                return learning(a)
            }
            "PUT /me/avatar" -> {
                a.avatar = runCatching { URI(b.optString("avatar_url")).path }.getOrNull().orEmpty()
                if (a.avatar.isEmpty()) throw Fail(400, "Choose an avatar.")
                return user(a)
            }
            "PUT /me/profile" -> {
                a.nickname = b.optString("nickname").trim().ifEmpty { throw Fail(400, "Enter a nickname.") }
                return user(a)
            }
            "POST /me/feedback" -> return feedback(a, req.header("Idempotency-Key"), b)
            "DELETE /me/account" -> {
                if (!b.optBoolean("confirm") || !b.optString("email").trim().equals(a.email, ignoreCase = true))
                    throw Fail(400, "The email does not match this account.")
                accounts.remove(a.id)
                refreshTokens.values.removeAll { it == a.id }
                accessTokens.values.removeAll { it.user == a.id }
                leases.values.removeAll { it.user == a.id }
                studies.values.removeAll { it.user == a.id }
                return obj("deleted" to true)
            }
        }
        at("GET /content/en/units/(\\d+)/courses")?.let { m ->
            val unit = units.firstOrNull { it.getInt("id") == m[1].toInt() } ?: throw Fail(404, "Unit not found.")
            return page(unit.getJSONArray("lessons").ints().map { lessonSummary(it, req.q("translation")) }, req, 50)
        }
        at("GET /content/en/courses/(\\d+)")?.let { return pack(it[1].toInt()) }
        at("GET /me/courses/(\\d+)/progress")?.let { return progress(a, it[1].toInt()) }
        at("PUT /me/courses/(\\d+)/practice")?.let { m ->
            val course = m[1].toInt()
            val ids = pack(course).getJSONObject("practice").getJSONArray("questions").list().map { it.getInt("id") }
            if (b.optInt("id", -1) !in ids) throw Fail(400, "Unknown question.")
            a.practice.getOrPut(course) { mutableSetOf() } += b.getInt("id")
            return obj("accepted" to true)
        }
        at("PUT /me/learning/sessions/([\\w-]+)")?.let { return reportStudy(a, it[1], b) }
        throw Fail(404, "Not found.")
    }

    // ---------------------------------------------------------------- sign-in

    private fun sendCode(b: JSONObject): JSONObject {
        val email = b.optString("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "Please enter a valid email address.")
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        val id = "ch_" + hex(12)
        challenges[id] = Challenge(email.lowercase(), code, now() + 10 * 60_000)
        // No email is sent here, although the sign-in screen tells the user to check their email.
        // The code is kept in mailed for codeFor and printed to standard output, which is how
        // tests and a person running ShowApp read it. A new request replaces the code that codeFor
        // returns, but the earlier challenge still verifies until it expires.
        mailed[email.lowercase()] = code
        println("code for $email: $code")
        return obj("challenge_id" to id, "retry_after" to 30)
    }

    private fun verifyCode(b: JSONObject, cookies: MutableList<String>): JSONObject {
        val id = b.optString("challenge_id")
        val challenge = challenges[id]?.takeIf { it.expires > now() }
            ?: throw Fail(400, "This code has expired. Please request a new one.")
        if (b.optString("code").trim() != challenge.code) throw Fail(400, "Incorrect code. Please try again.")
        challenges.remove(id)
        val account = accounts.values.firstOrNull { it.email == challenge.email }
            ?: Account("u_${nextUser++}", challenge.email).also { accounts[it.id] = it }
        val refresh = "rt_" + hex(24)
        refreshTokens[refresh] = account.id
        cookies += "$COOKIE=$refresh; Path=/; Max-Age=2592000; Expires=${httpDate(now() + 2_592_000_000)}; HttpOnly; SameSite=Lax"
        return session(account, refresh)
    }

    private fun refresh(req: Req, cookies: MutableList<String>): JSONObject {
        val refresh = req.cookie(COOKIE).orEmpty()
        val account = refreshTokens[refresh]?.let { accounts[it] } ?: throw Fail(401, "Please sign in.")
        cookies += "$COOKIE=$refresh; Path=/; Max-Age=2592000; Expires=${httpDate(now() + 2_592_000_000)}; HttpOnly; SameSite=Lax"
        return session(account, refresh)
    }

    private fun logout(req: Req, cookies: MutableList<String>): JSONObject {
        val refresh = req.cookie(COOKIE).orEmpty()
        refreshTokens.remove(refresh)
        accessTokens.values.removeAll { it.refresh == refresh }
        cookies += "$COOKIE=; Path=/; Max-Age=0; Expires=${httpDate(0)}; HttpOnly; SameSite=Lax"
        return JSONObject()
    }

    private fun session(a: Account, refresh: String): JSONObject {
        val token = "at_" + hex(24)
        accessTokens[token] = Access(a.id, refresh, now() + 900_000)
        return obj("access_token" to token, "token_type" to "Bearer", "expires_in" to 900, "user" to user(a))
    }

    private fun account(req: Req): Account {
        val token = req.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val access = accessTokens[token]?.takeIf { it.expires > now() } ?: throw Fail(401, "Please sign in.")
        return accounts[access.user] ?: throw Fail(401, "Please sign in.")
    }

    private fun user(a: Account) = obj("id" to a.id, "email" to a.email, "nickname" to a.nickname, "avatar_url" to a.avatar)

    // ---------------------------------------------------------------- catalog and lessons

    private fun unitPage(req: Req): JSONObject {
        val category = req.q("category").ifEmpty { "system" }
        val found = units.filter {
            it.getString("category") == category &&
                (req.q("tag").isEmpty() || req.q("tag") in it.getJSONArray("tags").strings()) &&
                (req.q("level").isEmpty() || it.getString("level") == req.q("level"))
        }.sortedBy { it.getInt("order") }
        return page(found.map { u ->
            obj(
                "id" to u.getInt("id"), "order" to u.getInt("order"), "level" to u.getString("level"),
                "title" to translated(u, req.q("translation")), "english_title" to u.getString("title"),
                "illustration" to obj("url" to "/illustrations/units/unit-${u.getInt("id")}.png"),
                "course_ids" to u.getJSONArray("lessons"), "tags" to u.getJSONArray("tags"),
                "catalog_category" to category, "catalog_tag" to req.q("tag"),
            )
        }, req, 12)
    }

    private fun page(items: List<JSONObject>, req: Req, size: Int): JSONObject {
        val pageSize = req.q("page_size").toIntOrNull()?.coerceIn(1, 100) ?: size
        val number = req.q("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        return obj("items" to JSONArray(items.drop((number - 1) * pageSize).take(pageSize)), "total" to items.size, "page" to number, "page_size" to pageSize)
    }

    private fun translated(o: JSONObject, translation: String) = if (translation.startsWith("zh")) o.getString("zh") else o.getString("title")

    private fun lesson(id: Int) = lessons[id] ?: throw Fail(404, "Lesson not found.")

    private fun unitOf(course: Int) = units.first { course in it.getJSONArray("lessons").ints() }

    private fun lessonSummary(id: Int, translation: String): JSONObject {
        val l = lesson(id)
        val unit = unitOf(id)
        return obj(
            "id" to id, "order" to unit.getJSONArray("lessons").ints().indexOf(id) + 1, "unit_id" to unit.getInt("id"),
            "level" to unit.getString("level"), "title" to translated(l, translation), "english_title" to l.getString("title"),
            "word_count" to l.getJSONArray("vocabulary").length(),
        )
    }

    /** The lesson pack of CONTRACTS.md, built from the compact rows of the data file. */
    private fun pack(id: Int): JSONObject {
        val l = lesson(id)
        fun lines(key: String, prefix: String) = JSONArray(l.getJSONArray(key).rows().mapIndexed { i, r ->
            obj("id" to "$prefix${i + 1}", "en" to r[1], "zh" to r[2], "speaker_id" to r[0])
        })
        fun pairs(rows: JSONArray, prefix: String) = JSONArray(rows.rows().mapIndexed { i, r -> obj("id" to "$prefix${i + 1}", "en" to r[0], "zh" to r[1]) })
        val g = l.getJSONObject("grammar")
        val x = l.getJSONObject("extension")
        val pack = obj(
            "id" to id, "title" to l.getString("title"), "zh_title" to l.getString("zh"), "scene" to l.getString("scene"),
            "characters" to JSONArray(l.getJSONArray("characters").rows().map { obj("id" to it[0], "name" to it[1]) }),
            "dialogue" to lines("dialogue", "d"),
            "explanation" to lines("explanation", "e"),
            "grammar" to obj(
                "title" to g.getString("title"), "zh_title" to g.getString("zh_title"), "formula" to g.getString("formula"),
                "source" to g.getString("source"), "rule_en" to g.getString("rule_en"), "rule_zh" to g.getString("rule_zh"),
                "examples" to pairs(g.getJSONArray("examples"), "g"),
            ),
            "extension" to obj("title" to x.getString("title"), "zh_title" to x.getString("zh_title"), "paragraphs" to pairs(x.getJSONArray("paragraphs"), "x")),
            "vocabulary" to JSONArray(l.getJSONArray("vocabulary").rows().mapIndexed { i, r -> obj("id" to "${id * 100 + i + 1}", "en" to r[0], "zh" to r[1]) }),
            "practice_brief" to obj("goal_zh" to l.getString("goal_zh")),
        )
        val practiceRows = l.getJSONArray("practice").rows()
        pack.put("practice", obj(
            "version" to digest(practiceRows.toString()),
            "questions" to JSONArray(practiceRows.mapIndexed { i, r -> obj("id" to i + 1, "prompt" to r[0], "zh" to r[1], "answer" to r[2]) }),
        ))
        pack.put("audio", JSONObject().apply {
            AUDIO.forEach { m ->
                val rows = track(pack, m)
                put(m, obj(
                    "key" to "course-$id-$m", "version" to digest(rows.toString()), "url" to "/audio/modules/$id/$m.wav",
                    "ranges" to JSONArray(listOf(obj("start" to 0.0, "end" to rows.size * SEGMENT))),
                ))
            }
        })
        return pack
    }

    /** The rows LessonMetadata.track builds from the pack for one audio module. */
    private fun track(pack: JSONObject, module: String): List<List<String>> = when (module) {
        "dialogue", "explanation" -> pack.getJSONArray(module).list().map { listOf(it.getString("id"), it.getString("en"), it.getString("speaker_id")) }
        "extension" -> pack.getJSONObject("extension").let { x ->
            listOf(listOf("extension-title", x.getString("title"))) + x.getJSONArray("paragraphs").list().map { listOf(it.getString("id"), it.getString("en")) }
        }
        else -> pack.getJSONObject("grammar").let { g ->
            listOf(listOf("grammar-title", g.getString("title")), listOf("grammar-rule", g.getString("rule_en")), listOf("grammar-formula", g.getString("formula"))) +
                g.getJSONArray("examples").list().map { listOf(it.getString("id"), it.getString("en")) }
        }
    }

    // ---------------------------------------------------------------- progress and study time

    private fun progress(a: Account, course: Int): JSONObject {
        val pack = pack(course)
        val modules = MODULES.map { m ->
            val heard = a.heard["$course/$m"].orEmpty().sumOf { it[1] - it[0] }
            val complete = when (m) {
                in AUDIO -> heard >= 0.9 * track(pack, m).size * SEGMENT
                "practice" -> a.practice[course].orEmpty().size >= pack.getJSONObject("practice").getJSONArray("questions").length()
                else -> (a.studied["$course/$m"] ?: 0) > 0
            }
            obj("name" to m, "complete" to complete, "listened_seconds" to heard.toInt())
        }
        return obj("course_id" to course, "complete" to modules.all { it.getBoolean("complete") }, "modules" to JSONArray(modules))
    }

    private fun openLease(a: Account, b: JSONObject): JSONObject {
        val course = b.optInt("course_id")
        lesson(course)
        val module = b.optString("module")
        if (module !in AUDIO) throw Fail(400, "This module has no audio.")
        val id = "lease_" + hex(12)
        leases[id] = Lease(a.id, course, module, 0)
        return obj("lease" to id, "sequence" to 0)
    }

    private fun reportAudio(a: Account, b: JSONObject): JSONObject {
        val id = b.optString("lease")
        val lease = leases[id]?.takeIf { it.user == a.id } ?: throw Fail(410, "Learning session expired")
        val sequence = b.optInt("sequence")
        // A resend of the report already applied returns the same receipt without counting it twice.
        if (sequence != lease.sequence) {
            if (sequence != lease.sequence + 1) throw Fail(409, "Progress report out of order.")
            val length = track(pack(lease.course), lease.module).size * SEGMENT
            val ranges = a.heard.getOrPut("${lease.course}/${lease.module}") { mutableListOf() }
            b.optJSONArray("ranges")?.list()?.forEach {
                val start = it.optDouble("start").coerceIn(0.0, length)
                val end = it.optDouble("end").coerceIn(0.0, length)
                if (end > start) ranges += doubleArrayOf(start, end)
            }
            ranges.sortBy { it[0] }
            val merged = mutableListOf<DoubleArray>()
            ranges.forEach { r -> merged.lastOrNull()?.takeIf { r[0] <= it[1] }?.let { it[1] = maxOf(it[1], r[1]) } ?: merged.add(r) }
            ranges.clear()
            ranges += merged
            lease.sequence = sequence
        }
        return obj("lease" to id, "sequence" to lease.sequence)
    }

    private fun openStudy(a: Account, b: JSONObject): JSONObject {
        val course = b.optInt("course_id")
        lesson(course)
        val module = b.optString("module")
        if (module !in MODULES) throw Fail(400, "Unknown module.")
        val id = "ls_" + hex(12)
        studies[id] = Study(a.id, course, module, 0, now())
        return obj("id" to id, "seconds" to 0)
    }

    private fun reportStudy(a: Account, id: String, b: JSONObject): JSONObject {
        val study = studies[id]?.takeIf { it.user == a.id && now() - it.seen < 30 * 60_000 }
            ?: throw Fail(410, "Learning session expired")
        val seconds = b.optInt("seconds").coerceAtLeast(0)
        study.seconds += seconds
        study.seen = now()
        a.availableSeconds += seconds
        a.studyByDay.merge(LocalDate.now(), seconds, Int::plus)
        a.studied.merge("${study.course}/${study.module}", seconds, Int::plus)
        return obj("id" to id, "seconds" to study.seconds)
    }

    private fun learning(a: Account): JSONObject {
        val today = LocalDate.now()
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return obj(
            "daily_goal_seconds" to a.dailyGoal, "weekly_goal_seconds" to a.weeklyGoal,
            "today_seconds" to (a.studyByDay[today] ?: 0),
            "week_seconds" to a.studyByDay.filterKeys { !it.isBefore(monday) }.values.sum(),
            "total_seconds" to a.studyByDay.values.sum(),
        )
    }

    // ---------------------------------------------------------------- rewards

    private fun rewards(a: Account) = obj(
        "settings" to settings, "available_seconds" to a.availableSeconds, "tickets" to a.tickets,
        "owned" to JSONObject().apply { a.counts.keys.forEach { put(it, true) } },
        "counts" to JSONObject().apply { a.counts.forEach { (k, v) -> put(k, v) } },
    )

    private fun reward(a: Account, kind: String, b: JSONObject): JSONObject {
        val id = b.optString("id").ifEmpty { throw Fail(400, "Missing request id.") }
        a.rewardResults["$kind/$id"]?.let { return it }
        val result = if (kind == "draw") {
            val theme = themes.firstOrNull { it.getString("id") == b.optString("theme") } ?: throw Fail(404, "Unknown theme.")
            val cost = settings.getJSONObject("ticket_costs").optInt(theme.getString("id"), 1)
            if (a.tickets < cost) throw Fail(409, "Not enough tickets.")
            val items = theme.getJSONArray("items").list()
            val item = items[random.nextInt(items.size)]
            val before = a.counts[item.getString("id")] ?: 0
            a.tickets -= cost
            a.counts[item.getString("id")] = before + 1
            obj("item_id" to item.getString("id"), "is_new" to (before == 0), "item" to item, "count" to before + 1, "tickets" to a.tickets)
        } else {
            val quantity = b.optInt("quantity", 1)
            if (quantity < 1) throw Fail(400, "Choose at least one ticket.")
            val cost = quantity * settings.getInt("seconds_per_ticket")
            if (cost > a.availableSeconds) throw Fail(409, "Not enough reward time.")
            a.availableSeconds -= cost
            a.tickets += quantity
            obj("tickets" to a.tickets, "available_seconds" to a.availableSeconds)
        }
        a.rewardResults["$kind/$id"] = result
        return result
    }

    // ---------------------------------------------------------------- placement, feedback

    private fun placement(a: Account, method: String, b: JSONObject): JSONObject {
        if (method == "POST" && !b.has("attempt")) {
            a.active = Attempt("att_${a.id}_${++a.attempts}")
            a.revision++
        } else if (method != "GET") {
            val attempt = a.active?.takeIf { it.id == b.optString(if (method == "PUT") "id" else "attempt") }
                ?: throw Fail(409, "This assessment is no longer active.")
            if (b.has("question")) {
                val question = questions.firstOrNull { it.getString("id") == b.optString("question") } ?: throw Fail(400, "Unknown question.")
                val answer = b.optInt("answer", -1)
                if (answer !in 0 until question.getJSONArray("choices").length()) throw Fail(400, "Choose an answer.")
                attempt.answers.put(question.getString("id"), answer)
                a.revision++
            }
            if (b.optBoolean("finish")) {
                if (attempt.answers.length() < questions.size) throw Fail(400, "Answer every question first.")
                val score = questions.count { attempt.answers.optInt(it.getString("id"), -1) == it.getInt("answer") }
                // Placement here is scored by a plain count of right answers. With LADDER's five
                // levels and, say, 10 questions, 7 correct gives index 7*4/10 = 2, which is A2.
                // Only a full score reaches B2, so C1 and C2 are never assigned here, though
                // LEVELS lists them for ranking units.
                a.level = LADDER[score * (LADDER.size - 1) / questions.size]
                a.history.put(obj("id" to attempt.id, "level" to a.level, "score" to score, "total" to questions.size, "finished_at" to Instant.now().toString()))
                a.active = null
                a.revision++
            }
        }
        val profile = obj("level" to a.level, "revision" to a.revision, "history" to a.history)
        a.active?.let { profile.put("active", obj("id" to it.id, "answers" to it.answers)) }
        val shown = if (a.active == null) emptyList() else questions.map { obj("id" to it.getString("id"), "prompt" to it.getString("prompt"), "choices" to it.getJSONArray("choices")) }
        val state = obj("profile" to profile, "questions" to JSONArray(shown))
        if (a.level.isNotEmpty()) {
            // The first system lesson at the learner's level, or else at the nearest level below it.
            val rank = LEVELS.indexOf(a.level)
            val unit = units.filter { it.getString("category") == "system" && LEVELS.indexOf(it.getString("level")) <= rank }
                .sortedWith(compareBy({ -LEVELS.indexOf(it.getString("level")) }, { it.getInt("order") })).firstOrNull()
                ?: units.first { it.getString("category") == "system" }
            val lesson = lessonSummary(unit.getJSONArray("lessons").getInt(0), "en")
            state.put("recommended", lesson)
        }
        return state
    }

    private fun feedback(a: Account, key: String?, b: JSONObject): JSONObject {
        key?.let { a.feedback[it] }?.let { return obj("id" to it.getString("id")) }
        if (b.optString("message").isBlank()) throw Fail(400, "Please add some details.")
        val stored = JSONObject(b.toString()).put("id", "fb_${nextFeedback++}").put("user_id", a.id).put("created_at", Instant.now().toString())
        a.feedback[key ?: stored.getString("id")] = stored
        println("feedback ${stored.getString("id")} from ${a.email}: $b")
        return obj("id" to stored.getString("id"))
    }

    // ---------------------------------------------------------------- media host

    private fun media(ex: HttpExchange) {
        val path = ex.requestURI.path
        val manifest = Regex("/audio/modules/(\\d+)/manifest\\.json").matchEntire(path)
        val audio = Regex("/audio/modules/(\\d+)/(\\w+)\\.wav").matchEntire(path)
        try {
            when {
                manifest != null -> send(ex, 200, "application/json; charset=utf-8", manifest(manifest.groupValues[1].toInt()).toString().toByteArray())
                audio != null && audio.groupValues[2] in AUDIO -> {
                    val rows = synchronized(lock) { track(pack(audio.groupValues[1].toInt()), audio.groupValues[2]).size }
                    send(ex, 200, "audio/wav", wav(rows))
                }
                // Any .png, .jpg, .jpeg or .webp path gets a generated PNG labelled image/png,
                // whatever its extension; no image files stand behind these paths.
                Regex(".*\\.(png|jpe?g|webp)").matches(path) -> send(ex, 200, "image/png", png(path))
                else -> throw Fail(404, "Not found.")
            }
        } catch (f: Fail) {
            send(ex, f.status, "application/json; charset=utf-8", obj("error" to obj("message" to f.message)).toString().toByteArray())
        }
    }

    /** Built from the same rows as LessonMetadata.track, one SEGMENT-long segment per row. */
    private fun manifest(course: Int): JSONObject = synchronized(lock) {
        val pack = pack(course)
        obj("modules" to JSONObject().apply {
            AUDIO.forEach { m ->
                val rows = track(pack, m)
                val speakers = if (m == "dialogue" || m == "explanation") rows.map { it[2] }.distinct() else emptyList()
                put(m, obj(
                    "source" to JSONArray(rows.map { JSONArray(it) }),
                    "url" to "$m.wav",
                    "segments" to JSONArray(rows.mapIndexed { i, r -> obj("id" to r[0], "start" to i * SEGMENT, "end" to (i + 1) * SEGMENT) }),
                    "cast" to JSONObject().apply { speakers.forEach { put(it, it) } },
                ))
            }
        })
    }

    /** One tone of 0.8 s per row (8 kHz, 16-bit mono PCM), each followed by 0.2 s of silence. */
    private fun wav(rows: Int): ByteArray {
        val rate = 8000
        // There is no recorded speech, only the tone pattern, and its length matches the
        // manifest's segments and the pack's ranges. For example, 3 rows give 3 * 1.0 * 8000 = 24
        // 000 samples, which is a 44 + 48 000 = 48 044-byte file.
        val samples = (rows * SEGMENT * rate).toInt()
        val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) {
            val tone = (i % (SEGMENT * rate).toInt()) < 0.8 * rate
            out.putShort(if (tone) (sin(2 * PI * 440 * i / rate) * 6000).toInt().toShort() else 0)
        }
        return out.array()
    }

    /** A 96x96 solid PNG whose pastel colour follows the path. */
    private fun png(path: String): ByteArray {
        val size = 96
        val h = path.hashCode()
        // The colour comes only from the path's hash: each channel is 160 plus 6 bits of it, so
        // every image is a light flat square, and a given path always gets the same colour.
        val rgb = byteArrayOf((160 + (h and 63)).toByte(), (160 + (h shr 6 and 63)).toByte(), (160 + (h shr 12 and 63)).toByte())
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z -> repeat(size) { z.write(0); repeat(size) { z.write(rgb) } } }
        val out = ByteArrayOutputStream()
        val stream = DataOutputStream(out)
        stream.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            stream.writeInt(body.size)
            stream.write(typed)
            stream.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ---------------------------------------------------------------- helpers

    private fun now() = System.currentTimeMillis()
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(6).joinToString("") { "%02x".format(it) }
    private fun httpDate(millis: Long) = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC))

    companion object {
        const val COOKIE = "elmenix_email_refresh"
        private const val SEGMENT = 1.0
        private val MODULES = listOf("dialogue", "vocabulary", "grammar", "explanation", "extension", "practice")
        private val AUDIO = listOf("dialogue", "explanation", "grammar", "extension")
        private val TAGS = listOf("Travel", "Kids", "Everyday", "Workplace")
        private val LEVELS = listOf("Pre-A1", "A1", "A2", "B1", "B2", "C1", "C2")
        private val LADDER = listOf("Pre-A1", "A1", "A2", "B1", "B2")

        private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
        private fun JSONArray.list() = (0 until length()).map { getJSONObject(it) }
        private fun JSONArray.strings() = (0 until length()).map { getString(it) }
        private fun JSONArray.ints() = (0 until length()).map { getInt(it) }
        private fun JSONArray.rows() = (0 until length()).map { getJSONArray(it).strings() }
    }
}

/** Runs the stand-in alone: `StubServerKt [port]`; prints its origin and serves until stopped. */
fun main(args: Array<String>) {
    // With no argument this listens on 8080, unlike start(), whose default of 0 lets the system
    // choose a free port as the tests do. A non-numeric argument throws NumberFormatException.
    val server = StubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println(server.origin)
    Thread.currentThread().join()
}
