/*
 * Persists an SDK's identifiers and bookkeeping in one private SharedPreferences file, and keeps
 * in-memory copies of some values. Identifiers are created lazily as random UUIDs and written back
 * on first read. Other properties load their stored value in init blocks, which Kotlin runs in
 * declaration order along with the property initializers, and their setters write through to
 * preferences. Token and record collections are stored as string sets, so order and duplicates are
 * not kept. When the context is null, every read falls back to its default and every write is
 * skipped.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.annotation.RestrictTo
import androidx.core.content.edit
import io.fenteno.common.urlEncode
import java.util.UUID

class PLYStorage(private val context: Context?) {

    companion object {
        private const val PREFERENCES_NAME = "io.fenteno.preferences"
        private const val KEY_DEVICE_ID = "pref_device_id"
        private const val KEY_ANONYMOUS_USER_ID = "pref_anonymous_user_id"
        private const val KEY_VENDOR_USER_ID = "pref_vendor_user_id"
        private const val KEY_TRACKED_EVENTS = "pref_tracked_events"
        private const val KEY_TRACKED_CUSTOM_EVENTS = "pref_tracked_custom_events"
        private const val KEY_CLIENT_VERSION_CODE = "pref_client_version_code"
        private const val KEY_CONTENT_IDS = "pref_content_ids"
        private const val KEY_PENDING_RECEIPTS = "pref_pending_receipts"
        private const val KEY_APP_INSTALLED_AT = "pref_app_installed_at"
        private const val KEY_USER_PROPERTIES = "pref_user_properties"
        private const val KEY_AUTO_IMPORT_DONE = "pref_auto_import_done"
        private const val KEY_AUTO_IMPORT_RETRY_COUNT = "pref_auto_import_retry_count"
        private const val KEY_AUTO_IMPORT_RETRY_DATE = "pref_auto_import_retry_date"
        private const val KEY_ACTIVE_TOKENS = "pref_active_tokens"
        private const val KEY_LAST_CALL_SUBSCRIPTION = "pref_last_call_subscription"
        private const val KEY_TIME_DRIFT = "pref_time_drift"
        private const val KEY_REPORTED_ANR_RECORDS = "pref_reported_anr_records"
        private const val MAX_REPORTED_ANR_RECORDS = 50
    }

    /**
     * Looked up on each access rather than cached; it is null whenever the context is null, which
     * makes every read and write below a no-op.
     */
    private val preferences: SharedPreferences?
        get() = context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private lateinit var deviceId: String

    @Volatile
    private var anonymousUserId: String? = null
    private val anonymousUserIdLock = Any()
    /**
     * Double-checked locking: the volatile field serves the fast path without a lock, and the
     * second check inside the lock stops two threads from each generating a different UUID. A
     * stored id wins; otherwise a fresh one is saved before being cached.
     */
    fun getAnonymousUserId() : String {
        anonymousUserId?.let { return it }
        synchronized(anonymousUserIdLock) {
            anonymousUserId?.let { return it }
            val anonymousUserId = preferences?.getString(KEY_ANONYMOUS_USER_ID, null) ?: UUID.randomUUID().toString().also {
                preferences?.edit { putString(KEY_ANONYMOUS_USER_ID, it) }
            }
            this.anonymousUserId = anonymousUserId
            return anonymousUserId
        }
    }

    /**
     * Checks the cache first, then storage, so it is true for an id stored by an earlier run even
     * before getAnonymousUserId is called.
     */
    fun hasAnonymousUserId(): Boolean {
        return anonymousUserId != null || preferences?.getString(KEY_ANONYMOUS_USER_ID, null) != null
    }

    /**
     * Takes the same lock as getAnonymousUserId, so the presence check and the write cannot
     * interleave with lazy generation; returns false and changes nothing if an id is already
     * cached or stored.
     */
    fun setAnonymousUserIdIfAbsent(id: String): Boolean {
        synchronized(anonymousUserIdLock) {
            if (hasAnonymousUserId()) return false
            preferences?.edit { putString(KEY_ANONYMOUS_USER_ID, id) }
            anonymousUserId = id
            return true
        }
    }

    /**
     * Overwrites any existing id unconditionally, in both storage and the cache.
     */
    fun setAnonymousUserId(id: String) {
        synchronized(anonymousUserIdLock) {
            preferences?.edit { putString(KEY_ANONYMOUS_USER_ID, id) }
            anonymousUserId = id
        }
    }

    /**
     * Reads the stored id once per instance, or creates and stores a UUID, then serves the cached
     * value on later calls.
     */
    fun getDeviceId() : String {
        if (!this::deviceId.isInitialized) {
            deviceId = preferences?.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
                preferences?.edit { putString(KEY_DEVICE_ID, it) }
            }
        }

        return deviceId
    }

    /**
     * Every assignment, including the one in init, goes through saveVendorUserId, which persists
     * the value and refreshes vendorUserIdEncoded.
     */
    var vendorUserId : String? = null
        set(value) {
            field = value
            saveVendorUserId()
        }

    // Loaded through the setter so that an empty stored id is normalized and persisted
    init {
        vendorUserId = preferences?.getString(KEY_VENDOR_USER_ID, null)
    }

    /**
     * Runs after the init block above, so it reassigns the encoded form already set by
     * saveVendorUserId, with the same result.
     */
    var vendorUserIdEncoded : String? = vendorUserId?.urlEncode()

    /**
     * Loaded from string sets, so a list saved with duplicates or in a given order comes back
     * deduplicated and in the set's order.
     */
    var trackedEvents : List<String>? = preferences?.getStringSet(KEY_TRACKED_EVENTS, null)?.toMutableList()
    var trackedCustomEvents : List<String>? = preferences?.getStringSet(KEY_TRACKED_CUSTOM_EVENTS, null)?.toMutableList()

    fun removeVendorUserId() {
        vendorUserId = null
    }

    fun saveVendorUserId() {
        // An empty string becomes null, and that assignment re-enters this method through the
        // setter, which stores null; the outer call then writes null again. Example: setting ""
        // leaves both vendorUserId and vendorUserIdEncoded null.
        if (vendorUserId?.isEmpty() == true) {
            vendorUserId = null
        }
        vendorUserIdEncoded = vendorUserId?.urlEncode()
        preferences?.edit { putString(KEY_VENDOR_USER_ID, vendorUserId) }
    }

    fun getClientVersionCode() : Long {
        // Returns 0 when no code was stored or there is no context.
        return preferences?.getLong(KEY_CLIENT_VERSION_CODE, 0) ?: 0
    }

    fun setClientVersionCode(code: Long) {
        preferences?.edit { putLong(KEY_CLIENT_VERSION_CODE, code) }
    }

    /**
     * A null list is ignored and leaves the previous events in place; otherwise both the cache and
     * the stored set are replaced.
     */
    fun saveTrackedEvents(events: List<String>?) {
        events?.let {
            trackedEvents = it.toMutableList()
            preferences?.edit { putStringSet(KEY_TRACKED_EVENTS, it.toSet()) }
        }
    }

    fun saveTrackedCustomEvents(events: List<String>?) {
        events?.let {
            trackedCustomEvents = it.toMutableList()
            preferences?.edit { putStringSet(KEY_TRACKED_CUSTOM_EVENTS, it.toSet()) }
        }
    }

    fun savePendingToken(token: String) {
        // The returned set is copied before adding, since SharedPreferences does not allow
        // changing the set it returns; a token that is already present causes no write.
        preferences?.getStringSet(KEY_PENDING_RECEIPTS, emptySet())?.let {
            if (!it.contains(token)) {
                preferences?.edit { putStringSet(KEY_PENDING_RECEIPTS, it.toMutableSet().apply { add(token) }) }
            }
        }
    }

    fun getPendingTokens(): List<String> {
        return preferences?.getStringSet(KEY_PENDING_RECEIPTS, emptySet())?.toList() ?: emptyList()
    }

    /** True while a purchase token saved by [savePendingToken] waits to be handled. */
    val shouldHandlePendingPurchase: Boolean
        get() = getPendingTokens().isNotEmpty()

    /**
     * Removing an absent token rewrites the same set unchanged.
     */
    fun removePendingToken(token: String) {
        preferences?.getStringSet(KEY_PENDING_RECEIPTS, emptySet())?.let {
            preferences?.edit { putStringSet(KEY_PENDING_RECEIPTS, it.toMutableSet().apply { remove(token) }) }
        }
    }

    /**
     * Device details are read and URL-encoded once, when the instance is built.
     */
    var deviceModel = Build.MODEL.urlEncode()
    var deviceVersion = Build.VERSION.RELEASE.urlEncode()
    var deviceManufacturer = Build.MANUFACTURER.urlEncode()
    var deviceOsName = "ANDROID".urlEncode()

    /**
     * Reads always come from storage, so the backing field set here is never what the getter
     * returns.
     */
    var appInstalledAt : String? = null
        get() = preferences?.getString(KEY_APP_INSTALLED_AT, null)
        set(value) {
            preferences?.edit { putString(KEY_APP_INSTALLED_AT, value) }
            field = value
        }

    fun saveUserAttribute(key : String, value: Any) {
        preferences?.getStringSet(KEY_USER_PROPERTIES, emptySet())
    }

    var autoImportDone: Boolean = false
        set(value) {
            preferences?.edit { putBoolean(KEY_AUTO_IMPORT_DONE, value) }
            field = value
        }

    /**
     * Assigning through the setter loads the stored flag and writes the same value back; the two
     * init blocks below work the same way.
     */
    init {
        autoImportDone = preferences?.getBoolean(KEY_AUTO_IMPORT_DONE, false) ?: false
    }

    var autoImportRetryCount: Int = 0
        set(value) {
            preferences?.edit { putInt(KEY_AUTO_IMPORT_RETRY_COUNT, value) }
            field = value
        }

    init {
        autoImportRetryCount = preferences?.getInt(KEY_AUTO_IMPORT_RETRY_COUNT, 0) ?: 0
    }

    var autoImportRetryDate: String? = null
        set(value) {
            preferences?.edit { putString(KEY_AUTO_IMPORT_RETRY_DATE, value) }
            field = value
        }

    init {
        autoImportRetryDate = preferences?.getString(KEY_AUTO_IMPORT_RETRY_DATE, null)
    }

    /** Forgets the tries made so far, after an import that succeeded. */
    fun resetAutoImportRetryCount() {
        autoImportRetryCount = 0
        autoImportRetryDate = null
    }

    /** Asks for the auto import to run (again), as if it had never been done. */
    fun activateAutoImport() {
        autoImportDone = false
    }

    /**
     * Returns an empty list when nothing was saved or there is no context.
     */
    fun getActiveTokens(): List<String> {
        return preferences?.getStringSet(KEY_ACTIVE_TOKENS, emptySet())?.toList() ?: emptyList()
    }
    /**
     * Replaces the whole stored set; new tokens are not merged with earlier ones.
     */
    fun saveActivePurchasesToken(tokens: List<String>) {
        preferences?.edit { putStringSet(KEY_ACTIVE_TOKENS, tokens.toSet()) }
    }

    var lastCallSubscription: String? = null
        set(value) {
            preferences?.edit { putString(KEY_LAST_CALL_SUBSCRIPTION, value) }
            field = value
        }

    init {
        lastCallSubscription = preferences?.getString(KEY_LAST_CALL_SUBSCRIPTION, null)
    }

    /**
     * As with appInstalledAt, the getter reads storage each time, so the value carries across
     * instances and the field only mirrors the last write.
     */
    var timeDrift: Long = 0L
        get() = preferences?.getLong(KEY_TIME_DRIFT, 0) ?: 0
        set(value) {
            preferences?.edit { putLong(KEY_TIME_DRIFT, value) }
            field = value
        }

    /**
     * Removes every stored key, but values cached in this instance, such as the anonymous and
     * device ids, the vendor id and the auto import fields, keep their values.
     */
    fun clear() {
        preferences?.edit { clear() }
    }

    /**
     * Serializes the membership check and the read-modify-write of the reported ANR set within
     * this instance.
     */
    private val anrRecordLock = Any()

    /**
     * Returns false when nothing has been recorded or there is no context.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun hasReportedAnrRecord(key: String): Boolean = synchronized(anrRecordLock) {
        preferences
            ?.getStringSet(KEY_REPORTED_ANR_RECORDS, emptySet())
            ?.contains(key)
            ?: false
    }

    /**
     * Adds the key and, only if it was new, keeps the 50 keys with the largest numeric prefix; a
     * duplicate key causes no write.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun markAnrRecordReported(key: String) = synchronized(anrRecordLock) {
        val updated = preferences
            ?.getStringSet(KEY_REPORTED_ANR_RECORDS, emptySet())
            .orEmpty()
            .toMutableSet()

        // Keeps only the most recent records, ordered by the timestamp prefix before ':'
        if (updated.add(key)) {
            // Keys whose prefix before ':' is not a number rank as 0 and are dropped first.
            // Example: with 50 keys stored, adding "120:a" gives 51, and the key with the smallest
            // prefix is left out, which may be the new key itself.
            val trimmed = updated
                .sortedByDescending { it.substringBefore(':').toLongOrNull() ?: 0L }
                .take(MAX_REPORTED_ANR_RECORDS)
                .toSet()
            preferences?.edit { putStringSet(KEY_REPORTED_ANR_RECORDS, trimmed) }
        }
    }
}
