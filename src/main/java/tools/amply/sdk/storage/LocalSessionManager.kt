/*
 * Keeps the SDK's local session state by passing session, event and version queries straight to
 * SessionStorage, and by holding two preference stores: one of device and app properties, and one
 * of generated ids. startSession first rewrites the property store from DeviceDataSet, AmplyConfig
 * and the first recorded app version, and only then starts the stored session. getAllProperties
 * reads one snapshot of the property store through LocalSessionManagerGetAllPropertiesCollector,
 * which turns preference keys into their names. getRecentEvents turns stored events into domain
 * Event objects.
 */
package tools.amply.sdk.storage

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.storage.database.converter.toDomain
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity
import tools.amply.sdk.storage.datastore.LocalStore
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.utils.PlatformUtils
import tools.amply.sdk.utils.VersionUtils

internal class LocalSessionManager(
    private val sessionStorage: SessionStorage,
    private val localStoreProvider: LocalStoreProvider,
    private val deviceDataSet: DeviceDataSet,
    private val config: AmplyConfig,
) : LocalSessionGateway {

    /**
     * Written by update, setProperty and addMissedProperties, and read by getProperty and
     * getAllProperties, so keys written by any of them show up in the map getAllProperties
     * returns.
     */
    private val propertiesStorage = LocalStore(localStoreProvider.provide("app_properties"))

    // Apart from the properties, which are sent and evaluated as device data.
    private val idsStorage = LocalStore(localStoreProvider.provide("app_ids"))

    /**
     * Unlike the other reads this does not suspend, so it can be called outside a coroutine.
     */
    override fun getCurrentSessionId(): String? =
        sessionStorage.currentSessionId

    override suspend fun getFirstVersion(): VersionEntity? {
        return sessionStorage.getFirstVersion()
    }

    override suspend fun currentSession(): SessionEntity? {
        return sessionStorage.getCurrentSession()
    }

    override suspend fun sessionsCount(): Int {
        return sessionStorage.getSessionsCount()
    }

    suspend fun notReportedSessions(): List<VersionedFullSessionEntity> {
        return sessionStorage.getNotReportedSessions()
    }

    override suspend fun getNotReportedEventsInSession(): List<EventWithAttributes> {
        return sessionStorage.getNotReportedEventsInSession()
    }

    override suspend fun getNotReportedEventsInSession(sessionId: String): List<EventWithAttributes> {
        return sessionStorage.getNotReportedEventsInSession(sessionId)
    }

    suspend fun versionStartTime(): Long {
        return sessionStorage.getCurrentAppVersionLaunchTimestamp()
    }

    suspend fun startSession(){
        // The properties are rewritten before the storage starts the session, so anything that
        // reads them once the session has begun sees the current device values and install data.
        update()
        sessionStorage.startSession()
    }

    suspend fun stopSession() {
        sessionStorage.stopSession()
    }

    suspend fun submitSessionStopping(sessionId: String?) {
        sessionStorage.submitSessionStopping(sessionId)
    }

    suspend fun submitNotReportedEvents() {
        sessionStorage.submitNotReportedEvents()
    }

    suspend fun submitNotReportedEvents(ids: List<String>) {
        sessionStorage.submitNotReportedEvents(ids)
    }

    suspend fun stopAllNotReportedSessions() {
        sessionStorage.stopAllNotReportedSessions()
    }

    override suspend fun getEventsCount(name: String): Int {
        return sessionStorage.getEventsCount(name)
    }

    override suspend fun getEventsCount(name: String, attributes: Map<String, Any>): Int {
        return sessionStorage.getEventsCount(name, attributes)
    }

    override suspend fun getEventsCountInSession(name: String, attributes: Map<String, Any>): Int {
        return sessionStorage.getEventsCountInSession(name, attributes)
    }

    override suspend fun getEventsCountInSession(name: String): Int {
        return sessionStorage.getEventsCountInSession(name)
    }

    override suspend fun getRecentEvents(limit: Int): List<EventInterface> {
        // Each stored event becomes an Event with an empty properties map, so callers get name,
        // timestamp and converted type but no attributes.
        return sessionStorage.getRecentEvents(limit).map {
            Event(
                name = it.eventName,
                timestamp = it.timestampMs,
                properties = emptyMap(),
                type = it.eventType.toDomain(),
            )
        }
    }

    /**
     * Reads only the first snapshot of the store and returns null when the key has never been
     * written.
     */
    suspend fun getProperty(key: String): String? =
        propertiesStorage.data.map { it[stringPreferencesKey(key)] }.firstOrNull()


    suspend fun setProperty(key: String, value: String) {
        propertiesStorage.edit {
            it[stringPreferencesKey(key)] = value
        }
    }

    /**
     * A random id made on first use and kept, so every session request names the same user or
     * device.
     */
    suspend fun storedId(key: String): String =
        idsStorage.data.map { it[stringPreferencesKey(key)] }.firstOrNull()
            ?: Uuid.random().toString().also { id -> idsStorage.edit { it[stringPreferencesKey(key)] = id } }

    /**
     * The flow builder passes its own collector to the wrapper, so each preferences snapshot is
     * emitted as a name-keyed map, and firstOrNull stops after the first one. Values keep their
     * stored types, so after update "installTs" maps to a Long and "country" to a String. An empty
     * map is returned only if the store emits nothing.
     */
    override suspend fun getAllProperties(): Map<String, Any> =
        flow<Map<String, Any>> {
            propertiesStorage.data.collect(LocalSessionManagerGetAllPropertiesCollector(this))
        }.firstOrNull() ?: emptyMap()

    suspend fun addMissedProperties(properties: Map<String, String>) {
        // All pairs go into one edit, so they are applied together. A key that is already stored
        // is replaced by the new value, not skipped.
        withContext(Dispatchers.IO) {
            propertiesStorage.edit { preferences ->
                properties.forEach { (key, value) ->
                    preferences[stringPreferencesKey(key)] = value
                }
            }
        }
    }

    override suspend fun saveEvent(event: EventInterface): EventEntity {
        return sessionStorage.saveEvent(event)
    }

    //Свойства
    suspend fun update() {
        // Everything is written in a single edit, so readers never see a mix of old and new device
        // values. A null ad id or vendor id is stored as an empty string, not dropped.
        propertiesStorage.edit { preferences ->
            preferences[stringPreferencesKey("deviceModel")] = deviceDataSet.getDeviceModel()
            // The enum constant's name is lowercased, so a constant named FOO_BAR would be stored
            // as "foo_bar".
            preferences[stringPreferencesKey("platform")] = deviceDataSet.getPlatform().name.lowercase()
            preferences[stringPreferencesKey("adId")] = deviceDataSet.getAdId() ?: ""
            preferences[stringPreferencesKey("vendorIdentifier")] = deviceDataSet.getVendorIdentifier() ?: ""
            preferences[stringPreferencesKey("sdkPublicKey")] = config.apiKeyPublic
            preferences[stringPreferencesKey("store")] = deviceDataSet.store
            preferences[stringPreferencesKey("deviceType")] = deviceDataSet.getDeviceType()
            preferences[stringPreferencesKey("language")] = deviceDataSet.getLanguageTag()
            preferences[stringPreferencesKey("locale")] = deviceDataSet.getLocaleTag()

            // These are stored under long keys, so getAllProperties returns them as Long values,
            // not strings.
            preferences[longPreferencesKey("osVersionNormalized")] = deviceDataSet.getOsVersionNormalized()
            preferences[longPreferencesKey("appVersionNormalized")] = deviceDataSet.getAppVersionNormalized()
            preferences[longPreferencesKey("sdkVersionNormalized")] = deviceDataSet.getSdkVersionNormalized()
            // The edit block can suspend, so the first version is loaded inside the same
            // transaction as the writes.
            val firstVersion = getFirstVersion()
            // With no recorded first version, "0.0.0" is normalized and stored as the install
            // version, and the install time falls back to 0.
            val firstVersionNumber = firstVersion?.number ?: "0.0.0"
            val installVersionNormalized = VersionUtils.normalizeVersion(firstVersionNumber)
            preferences[longPreferencesKey("appInstallVersionNormalized")] = installVersionNormalized

            val installDatetime =
                firstVersion?.startTimestampMs ?: 0L
            preferences[longPreferencesKey("installDatetime")] = installDatetime
            // The same timestamp is stored under two keys, so either name gives the same value.
            preferences[longPreferencesKey("installTs")] = installDatetime
            preferences[stringPreferencesKey("country")] = PlatformUtils.country()

            // The ad id is written a second time under this key, with the same empty-string
            // fallback.
            preferences[stringPreferencesKey("ad_id")] = deviceDataSet.getAdId() ?: ""
        }
    }
}
