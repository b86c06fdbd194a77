package tools.amply.sdk.campaigns

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.storage.datastore.LocalStoreProvider

/**
 * Loads campaign data from a remote API and caches it locally.
 *
 * @param apiClient The API client for fetching campaigns from the server.
 * @param localStoreProvider Provides access to local storage for caching campaign data.
 */
internal class CampaignsLoader(
    private val apiClient: ApiClientInterface,
    private val localStoreProvider: LocalStoreProvider,
) : CampaignsSource {

    companion object {
        /**
         * Used both as the DataStore name and as the preference key holding the raw campaigns
         * JSON.
         */
        private const val KEY_CONFIG_CACHE = "amply_config"
    }

    private val configCache: DataStore<Preferences> =
        localStoreProvider.provide(KEY_CONFIG_CACHE)

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Loads campaigns from the remote API, falling back to cache on failure.
     *
     * On success, caches the campaign JSON and returns parsed campaign data.
     * On failure, returns cached campaign data parsed from local storage.
     *
     * @return List of campaign property maps, empty if both network and cache fail.
     */
    override suspend fun loadCampaigns(): List<Map<String, Any>> {
        // An empty network response is treated like a missing one, so the cached JSON is parsed
        // instead.
        return runCatching {
            val campaignsJson = apiClient.fetchCampaigns()
                .takeIf { it.isNotEmpty() }
                ?: getCached()
            // An unreadable answer fails like a missing one, so the cache is used below.
            val campaigns = checkNotNull(parseCampaignsJson(campaignsJson)) { "Unreadable campaigns JSON" }

            // Cache the campaign data if parsing produced any campaigns
            if (campaigns.isNotEmpty()) {
                // Written only when at least one campaign parsed, so malformed JSON or an empty
                // campaign list never replaces a good cache.
                configCache.edit { it[stringPreferencesKey(KEY_CONFIG_CACHE)] = campaignsJson }
            }
            campaigns
        }.getOrElse { error ->
            // A cancelled caller stays cancelled.
            if (error is CancellationException) throw error
            // If there's an error (ex: a network error), return cached campaign data
            runCatching {
                // Nested so that a failing cache read also yields an empty list instead of
                // throwing to the caller.
                parseCampaignsJson(getCached())
            }.getOrNull() ?: emptyList()
        }
    }

    /**
     * Retrieves the cached campaign JSON from local storage.
     *
     * @return The cached JSON string, or an empty string if none exists.
     */
    private suspend fun getCached(): String {
        // A missing key becomes an empty string, which parseCampaignsJson turns into an empty
        // list.
        return configCache.data.first()[stringPreferencesKey(KEY_CONFIG_CACHE)].orEmpty()
    }

    /**
     * Parses a campaigns JSON string into a list of campaign property maps.
     *
     * Expected JSON format: {"campaigns": [{...}, {...}]}
     *
     * @param jsonString The raw JSON string containing campaign data.
     * @return List of campaign properties as maps, or null when the JSON can't be read as such.
     */
    private fun parseCampaignsJson(jsonString: String): List<Map<String, Any>>? {
        if (jsonString.isEmpty()) {
            return emptyList()
        }

        // Any error gives null rather than a partial result: invalid JSON, a non-object root, no
        // campaigns array, or one array item that is not an object.
        return try {
            val campaignsJsonArray = json.parseToJsonElement(jsonString)
                .jsonObject["campaigns"] as? JsonArray ?: return null

            val campaignsList = mutableListOf<Map<String, Any>>()

            campaignsJsonArray.forEach { campaignJsonElement ->
                campaignsList.add(jsonToMap(campaignJsonElement.jsonObject))
            }

            return campaignsList
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Converts a JsonObject to a Map with typed values.
     *
     * Preserves type information for primitives (string, int, long, double, boolean)
     * and recursively handles nested objects and arrays.
     *
     * @param jsonObject The JsonObject to convert.
     * @return Map with type-preserved values.
     */
    private fun jsonToMap(jsonObject: JsonObject): Map<String, Any> {
        return jsonObject.mapValues { (_, jsonElement) ->
            when (jsonElement) {
                is JsonPrimitive -> when {
                    // Order matters. Quoted values stay strings, so "42" stays a String. Whole
                    // numbers become Int when they fit, else Long: 5 is Int and 3000000000 is
                    // Long. Then come Double (1.5) and Boolean. JSON null falls to the else branch
                    // as its text.
                    jsonElement.isString -> jsonElement.content
                    jsonElement.intOrNull != null -> jsonElement.int
                    jsonElement.longOrNull != null -> jsonElement.long
                    jsonElement.doubleOrNull != null -> jsonElement.double
                    jsonElement.booleanOrNull != null -> jsonElement.boolean
                    else -> jsonElement.toString()
                }

                is JsonArray -> {
                    // Object items become nested maps; everything else goes through jsonToValue,
                    // which also handles nested arrays.
                    jsonElement.map { element ->
                        when (element) {
                            is JsonObject -> jsonToMap(element)
                            else -> jsonToValue(element)
                        }
                    }
                }

                is JsonObject -> jsonToMap(jsonElement)
            }
        }
    }

    /**
     * Converts a JsonElement (used for array items) to a typed value.
     *
     * @param jsonElement The JsonElement to convert.
     * @return The converted value: string, number, boolean, list or map.
     */
    private fun jsonToValue(jsonElement: JsonElement): Any = when (jsonElement) {
        is JsonPrimitive -> when {
            jsonElement.isString -> jsonElement.content
            jsonElement.intOrNull != null -> jsonElement.int
            jsonElement.longOrNull != null -> jsonElement.long
            jsonElement.doubleOrNull != null -> jsonElement.double
            jsonElement.booleanOrNull != null -> jsonElement.boolean
            else -> jsonElement.toString()
        }

        is JsonArray -> jsonElement.map { jsonToValue(it) }

        is JsonObject -> jsonToMap(jsonElement)
    }
}
