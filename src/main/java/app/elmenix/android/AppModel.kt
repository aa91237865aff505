/*
 * Holds the signed-in session for the Android UI and the data loaded for it: account, rewards,
 * permissions, themes, lesson preferences, language options and catalog pages. On construction it
 * loads language options and, in parallel, restores the saved session, then activates the practice
 * outbox, applies account preferences and reloads account data. After each network await, the
 * current user id is compared with the one captured before the call, so results for an account
 * that changed meanwhile are dropped. A single SharedPreferences file backs local caches for
 * preferences, language options, the chosen language and pending reward identifiers.
 */
package app.elmenix.android

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    /**
     * One catalog view's state: units gathered from every page fetched so far, the category's tags
     * and the topic's levels, the server's total, and the last page number loaded (0 when the
     * level filter matched nothing).
     */
    data class CatalogSnapshot(
        val units: List<JSONObject>,
        val tags: List<String>,
        val levels: List<String?>,
        val total: Int,
        val page: Int,
    )

    val api = ElmeNixApi(application)
    internal val placement = PlacementCache(application, api)
    val audio = AudioCache(application)
    val practiceOutbox = PracticeOutbox(application, api, viewModelScope)
    private val prefs = application.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val preferenceMutex = Mutex()
    /**
     * Incremented by each local cachePreferences call; loadPreferences compares it before and
     * after its fetch to detect edits made while the request was in flight.
     */
    private var preferenceRevision = 0
    /**
     * Both copy tables are read synchronously from assets when the model is built, and are passed
     * to localizedInterfaceText.
     */
    private val interfaceCopy = JSONObject(
        application.assets.open("interface.json")
            .bufferedReader().use { it.readText() },
    )
    private val webCopy = JSONObject(
        application.assets.open("web-translations.json")
            .bufferedReader().use { it.readText() },
    )
    /**
     * Starts as every entry in languages except "ar" and "hi", until loadLanguageOptions replaces
     * it with the cached or served list.
     */
    var availableLanguages by mutableStateOf(languages.filter { it.first !in setOf("ar", "hi") })
    private val languageOptionsMutex = Mutex()
    /**
     * A saved choice wins; otherwise the language comes from the device's first configured locale.
     */
    var locale by mutableStateOf(
        prefs.getString("language", null)
            ?: initialLanguage(application.resources.configuration.locales[0]),
    )
    var user by mutableStateOf<JSONObject?>(null)
    /**
     * Stays true until the startup refresh in init finishes, whether it succeeded or failed.
     */
    var restoring by mutableStateOf(true)
    var rewards by mutableStateOf<JSONObject?>(null)
    var themes by mutableStateOf<List<JSONObject>>(emptyList())
    var access by mutableStateOf<JSONObject?>(null)
    var preferences by mutableStateOf(obj())
    var accountError by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var petRequest by mutableStateOf<PetSelectionRequest?>(null)
    var catalogTopic by mutableStateOf("")
    /**
     * Catalog maps are keyed differently: tags by category, levels by "category|topic", and
     * in-flight requests by "key|more".
     */
    internal val catalogSelections = mutableMapOf<String, Pair<String, String>>()
    internal val catalogScroll = mutableMapOf<String, Int>()
    internal val catalogCache = CatalogCache<CatalogSnapshot>()
    private val catalogTags = mutableMapOf<String, List<String>>()
    private val catalogLevels = mutableMapOf<String, List<String?>>()
    private val catalogRequests = mutableMapOf<String, Deferred<CatalogSnapshot>>()

    init {
        viewModelScope.launch { loadLanguageOptions() }
        // Restore the saved session, then load the account's data.
        viewModelScope.launch {
            try {
                // If refresh throws, the exception is swallowed, user stays null and the rest of
                // the restore is skipped.
                user = api.refresh().optJSONObject("user")
                practiceOutbox.activate(user?.str("id"))
                loadAccountPreferences()
                reload()
            } catch (_: Exception) {
            } finally {
                restoring = false
            }
        }
    }

    private fun preferenceKey(identity: String) = "lesson-preferences-v1-$identity"

    /**
     * Does nothing when signed out. Otherwise it stores the value in memory and on disk and sets
     * the dirty flag, so a later refresh in loadPreferences keeps this local copy instead of the
     * server's.
     */
    fun cachePreferences(value: JSONObject) {
        val identity = user?.str("id") ?: return
        preferenceRevision += 1
        preferences = value
        prefs.edit()
            .putString(preferenceKey(identity), value.toString())
            .putBoolean("${preferenceKey(identity)}-dirty", true)
            .apply()
    }

    fun preferencesSaved(value: JSONObject, identity: String?) {
        // The dirty flag is cleared only if the account is unchanged and the saved value still
        // equals the in-memory preferences, so an edit made after the save began keeps the flag
        // set.
        if (identity == user?.str("id") && preferences.toString() == value.toString()) {
            val editor = prefs.edit()
            if (identity != null) editor.putBoolean("${preferenceKey(identity)}-dirty", false).apply()
        }
    }

    /**
     * Serialized by preferenceMutex. A cached copy is returned when refresh is false; with refresh
     * true it is still returned while dirty. Example: cache present, refresh true, dirty false, so
     * the server is fetched.
     */
    suspend fun loadPreferences(refresh: Boolean = false): JSONObject = preferenceMutex.withLock {
        val identity = user?.str("id") ?: error("Not signed in")
        val key = preferenceKey(identity)
        // A cache entry that fails to parse counts as absent.
        val cached = prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (cached != null && (!refresh || prefs.getBoolean("$key-dirty", false))) {
            preferences = cached
            return cached
        }
        val startedRevision = preferenceRevision
        val result = api.request("/api/app/v1/me/preferences")
        // Raised as a cancellation so that loadAccountPreferences rethrows it instead of
        // swallowing it.
        if (user?.str("id") != identity) throw CancellationException("Account changed")
        // A local edit during the fetch wins: the server result is discarded and the newer
        // in-memory value is returned.
        if (startedRevision != preferenceRevision) return preferences
        prefs.edit().putString(key, result.toString()).apply()
        preferences = result
        return result
    }

    suspend fun loadLanguageOptions() {
        // A second concurrent call returns at once rather than waiting for the first.
        if (!languageOptionsMutex.tryLock()) return
        try {
            val cached = prefs.getString("elmenix-language-options-v1", null)
            if (cached != null) {
                parseLanguageOptions(cached)?.let {
                    availableLanguages = it
                    // A cached list younger than a day is used as is.
                    val age = System.currentTimeMillis() - prefs.getLong("elmenix-language-options-v1-time", 0)
                    // 86,400,000 ms is 24 hours. A missing timestamp reads as 0 and gives a huge
                    // age, and a negative age from a clock moved back also falls outside the
                    // range, so both refetch. A stale list is still shown until the fetch replaces
                    // it.
                    if (age in 0 until 86_400_000L) return
                }
            }
            try {
                // Network or parse failures are swallowed, and the current list stays as it was.
                val raw = withContext(Dispatchers.IO) { api.languageOptions("/api/app/v1/language-options") }
                parseLanguageOptions(raw)?.let { options ->
                    availableLanguages = options
                    prefs.edit()
                        .putString("elmenix-language-options-v1", raw)
                        .putLong("elmenix-language-options-v1-time", System.currentTimeMillis())
                        .apply()
                }
            } catch (_: Exception) {
            }
        } finally {
            languageOptionsMutex.unlock()
        }
    }

    /**
     * Returns null on any check failure. Otherwise it returns the enabled codes in server order,
     * mapped to the local pairs. Example: all codes listed with only "en" and "fr" enabled gives
     * those two pairs. The served set of codes must equal the set in languages.
     */
    private fun parseLanguageOptions(raw: String): List<Pair<String, String>>? = runCatching {
        val payload = JSONObject(raw)
        require(payload.getInt("version") == 1)
        require(payload.getString("revision").isNotEmpty())
        val entries = payload.getJSONArray("languages")
        require(entries.length() == languages.size)
        val codes = (0 until entries.length()).map { entries.getJSONObject(it).getString("code") }
        require(codes.toSet() == languages.map { it.first }.toSet())
        val enabled = (0 until entries.length())
            .filter { entries.getJSONObject(it).getBoolean("enabled") }
            .map { codes[it] }
        require("en" in enabled)
        enabled.map { code -> languages.first { it.first == code } }
    }.getOrNull()

    /**
     * Returns the cached snapshot when CatalogCache reports it fresh, unless force or more is set.
     * Otherwise it fetches tags and levels if they are not yet cached, then one page of 12 units.
     * When more is set it appends the next page to the cached snapshot.
     */
    suspend fun catalog(
        key: String,
        category: String,
        translation: String,
        topic: String,
        level: String,
        force: Boolean = false,
        more: Boolean = false,
    ): CatalogSnapshot {
        if (!force && !more && catalogCache.fresh(key)) return catalogCache.peek(key)!!
        val requestKey = "$key|$more"
        // Concurrent calls for the same page share one request.
        val pending = catalogRequests.getOrPut(requestKey) {
            viewModelScope.async {
                try {
                    // Tags are fetched once per category and are not cleared anywhere in this
                    // class.
                    val tags = catalogTags.getOrPut(category) {
                        val filters = api.request(
                            contentPath("filters", mapOf("category" to category)),
                        )
                        filters.optJSONArray("tags")
                            ?.let { values -> List(values.length()) { values.getString(it) } }
                            .orEmpty()
                    }
                    val levelKey = "$category|$topic"
                    // Levels come from paging through every unit of the topic 100 at a time; the
                    // set removes duplicates and may include null for units without a level.
                    val levels = catalogLevels.getOrPut(levelKey) {
                        buildSet {
                            var levelPage = 1
                            while (true) {
                                val result = api.request(
                                    contentPath(
                                        "units",
                                        mapOf(
                                            "category" to category,
                                            "page_size" to "100",
                                            "page" to levelPage.toString(),
                                            "tag" to topic,
                                        ),
                                    ),
                                )
                                val items = result.objects("items")
                                addAll(items.map { it.str("level") })
                                // Stops on an empty page or once the pages cover the total.
                                // Example: total 250 gives checks 100, 200 and 300 against 250, so
                                // three pages are read.
                                if (items.isEmpty() || levelPage * 100 >= result.optInt("total")) break
                                levelPage += 1
                            }
                        }.toList()
                    }
                    // "All" means no level filter. A level absent from the topic gives an empty
                    // snapshot without requesting units, and that snapshot is not cached.
                    if (level != "All" && level !in levels) {
                        CatalogSnapshot(emptyList(), tags, levels, 0, 0)
                    } else {
                        val existing = if (more) catalogCache.peek(key) else null
                        // With more and a cached page 2, page 3 is requested. With nothing cached,
                        // page 1 is requested.
                        val requestedPage = existing?.page?.plus(1) ?: 1
                        val query = buildMap {
                            put("category", category)
                            put("translation", translation)
                            put("page_size", "12")
                            put("page", requestedPage.toString())
                            put("tag", topic)
                            if (level != "All" && level in levels) put("level", level)
                        }
                        val result = api.request(contentPath("units", query))
                        val addition = result.objects("items")
                        // Units are deduplicated by id, keeping the first copy. Example: 12 cached
                        // plus 12 new with one overlap gives 23. Units without an id read as 0 and
                        // collapse into one.
                        val combined = (
                            (existing?.units).orEmpty() +
                                addition
                            ).distinctBy { it.optInt("id") }
                        CatalogSnapshot(
                            combined,
                            tags,
                            levels,
                            result.optInt("total"),
                            requestedPage,
                        ).also { catalogCache.put(key, it) }
                    }
                } finally {
                    // Removed in finally so that a failed request is not handed to later callers.
                    catalogRequests.remove(requestKey)
                }
            }
        }
        // The shared request runs in viewModelScope, so cancelling one caller does not cancel it
        // for the others.
        return pending.await()
    }

    val allItems: List<JSONObject> get() = themes.flatMap { it.objects("items") }

    fun text(key: String) = localizedInterfaceText(interfaceCopy, webCopy, key, locale)
    /**
     * Replaces the {count} placeholder in the looked-up text.
     */
    fun text(key: String, count: Any) = text(key).replace("{count}", count.toString())
    fun format(key: String, vararg args: Any): String {
        var value = text(key)
        // Positional placeholders: "{0} of {1}" with args 3 and 10 becomes "3 of 10".
        args.forEachIndexed { index, item -> value = value.replace("{$index}", item.toString()) }
        return value
    }
    /**
     * For zh-CN the Chinese literal is used; for any other locale the English string serves as the
     * lookup key.
     */
    fun tr(zh: String, en: String) = if (locale == "zh-CN") zh else text(en)
    fun language(value: String) { locale = value; prefs.edit().putString("language", value).apply() }
    /**
     * Uses the locale's entry in "<key>_translations", falling back to the plain field when that
     * entry is missing or empty.
     */
    fun localized(item: JSONObject, key: String): String =
        item.optJSONObject("${key}_translations")?.str(locale)?.takeIf { it.isNotEmpty() } ?: item.str(key)

    /**
     * Applies the account's saved language and topic. The topic is replaced only if the user did
     * not change it during the load, and an unknown topic becomes "". Errors other than
     * cancellation are ignored.
     */
    private suspend fun loadAccountPreferences() {
        val identity = user?.str("id") ?: return
        val startedTopic = catalogTopic
        try {
            val loaded = loadPreferences(refresh = true)
            if (user?.str("id") != identity) return
            preferences = loaded
            loaded.str("language")?.takeIf { it.isNotEmpty() }?.let(::language)
            if (catalogTopic == startedTopic) {
                catalogTopic = loaded.str("topic")?.takeIf {
                    it in setOf("", "Travel", "Kids", "Everyday", "Workplace")
                }.orEmpty()
                catalogSelections.clear()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    /** The email is not sent; the challenge identifies the sign-in. */
    suspend fun verifyEmail(email: String, challenge: String, code: String) = signedIn(api.verify(challenge, code))

    /**
     * Order matters: the outbox is switched to the new account before preferences and account data
     * load.
     */
    suspend fun signedIn(value: JSONObject) { user = value; practiceOutbox.activate(value.str("id")); loadAccountPreferences(); reload() }

    /**
     * Returns without work when signed out or while another reload runs. The placement load runs
     * separately and its failure is ignored. The three requests run in parallel, so one failure
     * cancels the others and leaves the previous values in place.
     */
    suspend fun reload(silent: Boolean = false) {
        val signedInUser = user
        if (signedInUser == null || busy) return
        busy = true
        try {
            val identity = signedInUser.str("id")
            identity?.let {
                viewModelScope.launch { runCatching { placement.load(it) } }
            }
            try {
                coroutineScope {
                    val rewardsResult = async { api.request("/api/app/v1/me/rewards") }
                    val accessResult = async { api.request("/api/app/v1/me/permissions") }
                    val contentResult = async {
                        api.request("/api/app/v1/model").objects("generation_packs").map(::bundledContentPack)
                    }
                    val loadedRewards = rewardsResult.await()
                    val loadedAccess = accessResult.await()
                    val loadedThemes = contentResult.await()
                    // Results for an account that signed out meanwhile are dropped.
                    if (user?.str("id") == identity) {
                        rewards = loadedRewards
                        access = loadedAccess
                        themes = loadedThemes
                        accountError = null
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // The error text is shown only for non-silent reloads.
                if (!silent) accountError = error.message
            }
        } finally {
            busy = false
        }
    }

    /** Refreshes rewards, permissions and themes in the background without showing errors. */
    fun loadOverview() { viewModelScope.launch { reload(silent = true) } }

    /**
     * A request identifier is saved with commit before posting, so a retry after a failure reuses
     * the same id. The key combines user, kind, theme and quantity, and the identifier is removed
     * only after success.
     */
    suspend fun reward(kind: String, theme: String = "", quantity: Int = 1): JSONObject {
        val uid = user?.str("id")
        val identifier = prefs.getString("reward-$uid-$kind-$theme-$quantity", null)
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("reward-$uid-$kind-$theme-$quantity", it).commit()
            }
        val payload = obj("id" to identifier, "theme" to theme, "quantity" to quantity)
        val summary = api.request("/api/app/v1/me/rewards/$kind", "POST", payload)
        prefs.edit().remove("reward-$uid-$kind-$theme-$quantity").apply()
        AppAnalytics.event("reward_complete", mapOf("activity_type" to kind, "theme_id" to theme, "quantity" to quantity))
        // If a reload is already running, this call returns without refreshing again.
        reload(); return summary
    }
    /**
     * The trimmed email must match the account's email ignoring case, or require throws before any
     * request is sent. After deletion the local placement and preference cache for the account are
     * removed, and the user is signed out.
     */
    suspend fun deleteAccount(email: String) {
        val signedInUser = user ?: error("Not signed in")
        val identity = signedInUser.str("id")
        val normalized = email.trim()
        require(
            normalized.equals(signedInUser.str("email"), ignoreCase = true) &&
                email.isNotBlank(),
        )
        api.request(
            "/api/app/v1/me/account",
            "DELETE",
            obj("email" to normalized, "confirm" to true),
            expectedUser = identity,
        )
        placement.remove(identity)
        prefs.edit()
            .remove(preferenceKey(identity))
            .remove("${preferenceKey(identity)}-dirty")
            .apply()
        preferences = obj()
        signOut()
    }
    suspend fun signOut() {
        // Local state is cleared before logout, so the UI drops the account even if logout fails,
        // and a logout failure is ignored.
        catalogTopic = ""; catalogSelections.clear(); catalogScroll.clear(); practiceOutbox.activate(null); user = null; rewards = null; access = null; themes = emptyList()
        runCatching { api.logout() }
    }

    /**
     * The server's translation code for zh-CN is "zh"; other locales pass through unchanged.
     */
    val translation get() = if (locale == "zh-CN") "zh" else locale

    /**
     * Reads only what catalog has already cached; the result is empty before the first fetch.
     */
    internal fun cachedCatalogTags(category: String) =
        catalogTags[category].orEmpty()

    internal fun cachedCatalogLevels(category: String, topic: String) =
        catalogLevels["$category|$topic"].orEmpty()
}
