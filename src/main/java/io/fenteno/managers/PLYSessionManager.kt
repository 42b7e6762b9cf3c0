package io.fenteno.managers

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.diagnostics.PLYDiagnosticsStorage
import io.fenteno.ext.DistributionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.internal.contracts.SharedPreferencesFiles
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.emittedActiveSubscriptions
import io.fenteno.models.emittedExpiredSubscriptions
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.ActiveSubscriptionSessionFacts
import io.fenteno.storage.ExpiredSubscriptionSessionFacts
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.storage.internal.SessionSubscriptionsStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean


/**
 * Evaluates to 1800 (30 * 60).
 */
private const val BACKGROUND_THRESHOLD: Int = 30 * 60

private const val DEEPLINK_CONSUMED = "io.fenteno.deeplink.consumed"

private const val KEY_ACTIVE_SUBSCRIPTIONS = "ply_active_subscriptions"

private const val KEY_EXPIRED_SUBSCRIPTIONS = "ply_expired_subscriptions"

/**
 * The key a built-in attribute is stored and sent under: `ply_` and the attribute's name in lower
 * case, e.g. `ply_number_of_app_sessions`.
 */
internal val BuiltInAttribute.key: String
    get() = "ply_" + javaClass.simpleName.lowercase()

/**
 * The app sessions and the built-in attributes the SDK keeps about the user, in the preferences
 * file [SharedPreferencesFiles.SESSIONS]. Every write and read of an attribute goes through the
 * privacy manager, so an attribute whose purpose the user refused is neither kept nor sent.
 *
 * [register] hooks it on the process lifecycle (a new session after 30 minutes in background,
 * the app's visibility) and on the activities (deeplinks carried by their intents, the foreground
 * activity that a web redemption shows its alert on).
 */
internal object PLYSessionManager : SessionSubscriptionsStorage {

    private val preferences: SharedPreferences?
        get() = PLYManager.safeContext?.getSharedPreferences(SharedPreferencesFiles.SESSIONS, Context.MODE_PRIVATE)

    /** Every built-in attribute by its key, to gate the values read back from the preferences. */
    private val attributesByKey: Map<String, BuiltInAttribute> by lazy {
        (BuiltInAttribute.Consent.values() + BuiltInAttribute.LegitimateInterest.values()).associateBy { it.key }
    }

    /** The attributes derived from the purchases, dropped when entitlements are refreshed. */
    private val activeSubscriptionAttributes = listOf(
        BuiltInAttribute.LegitimateInterest.HAS_ACTIVE_SUBSCRIPTION,
        BuiltInAttribute.LegitimateInterest.CURRENT_ACTIVE_PRODUCT_IDS,
        BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
        BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT,
        BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_OFFER_TYPE,
        BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_PLAN,
        BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_PROMOTIONAL_OFFER,
        BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_STARTED_AT,
        BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_STATUS,
        BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD,
    )

    private val expiredSubscriptionAttributes = listOf(
        BuiltInAttribute.LegitimateInterest.HAS_EXPIRED_SUBSCRIPTION,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STATUS,
        BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
    )

    private val registered = AtomicBoolean(false)

    /** Id of the current app session, sent with every request; null before the first session. */
    @Volatile
    var sessionId: String? = null
        private set

    /** When the current session started (epoch ms). */
    @Volatile
    private var sessionStartedAt: Long? = null

    /** When the app last went to the background (epoch ms), to split sessions after 30 minutes. */
    @Volatile
    private var backgroundedAt: Long? = null

    /** True while one of the app's activities is visible. */
    @Volatile
    var isApplicationVisible: Boolean = false
        private set

    /** True once the SDK fetched its configuration and catalogue for this process. */
    @Volatile
    var sdkStarted: Boolean = false

    /** When the presentation on screen was displayed; null when none is displayed. */
    @Volatile
    var displayedStartedAt: Date? = null

    /** The presentation displayed last, which purchases made afterwards are attributed to. */
    @Volatile
    var lastDisplayedPresentation: PLYPresentationBase.Loaded? = null

    /** The presentation whose purchase action started the purchase in progress. */
    @Volatile
    var lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null

    /**
     * Whether the user may still take an introductory offer: true until a subscription shows up in
     * the store history or in the user's subscriptions. Computed by [setOfferEligibility].
     */
    @Volatile
    var isEligibleForIntroOffer: Boolean = true
        private set

    /** True when this launch is the app's first one with the SDK (no install date was stored). */
    @Volatile
    var isFirstLaunch: Boolean = false
        private set

    /**
     * The debug mode flag, kept by [PLYDiagnosticsStorage] in the sessions preferences so it
     * survives restarts.
     */
    var debugModeEnabled: Boolean
        get() = PLYDiagnosticsStorage(PLYManager.safeContext).getDebugModeEnabled()
        set(value) {
            PLYDiagnosticsStorage(PLYManager.safeContext).setDebugModeEnabled(value)
        }

    /** The store's country, as the store reported it (for the `X-STORE-COUNTRY` header). */
    val storeCountryCode: String?
        get() = getValue(BuiltInAttribute.LegitimateInterest.STOREFRONT_COUNTRY_CODE) as? String

    /** How many app sessions were started on this device. */
    val numberOfAppSessions: Int
        get() = getValue(BuiltInAttribute.LegitimateInterest.NUMBER_OF_APP_SESSIONS) as? Int ?: 0

    /** Whether the user has an expired subscription, from the last known subscription history. */
    override var hasExpiredSubscription: Boolean
        get() = getValue(BuiltInAttribute.LegitimateInterest.HAS_EXPIRED_SUBSCRIPTION) as? Boolean ?: false
        set(value) = setValue(BuiltInAttribute.LegitimateInterest.HAS_EXPIRED_SUBSCRIPTION, value)

    /**
     * Hooks the manager on the process lifecycle and on the activities. Called by every
     * `Fenteno.Builder.build()`; only the first call registers.
     */
    fun register() {
        if (!registered.compareAndSet(false, true)) return
        val application = PLYManager.safeContext as? Application
        application?.registerActivityLifecycleCallbacks(activityCallbacks)
        // The process lifecycle must be observed from the main thread.
        Handler(Looper.getMainLooper()).post {
            runCatching { ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver) }
                .onFailure { PLYLogger.w("Unable to observe the app lifecycle", it) }
        }
        // The attributes that don't change during the process are written once.
        recordLaunch()
    }

    private val processObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            isApplicationVisible = true
            onForeground(System.currentTimeMillis())
        }

        override fun onStop(owner: LifecycleOwner) {
            isApplicationVisible = false
            backgroundedAt = System.currentTimeMillis()
        }
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            handleIntentDeeplink(activity)
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            handleIntentDeeplink(activity)
            PLYManager.redemptionManager.onForegroundActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Hands the deeplink of the activity's intent to the SDK when automatic deeplink handling is
     * on and no one handled it yet (the [DEEPLINK_CONSUMED] extra is set once it was).
     */
    private fun handleIntentDeeplink(activity: Activity) {
        if (!Fenteno.automaticDeeplinkHandling) return
        val intent = activity.intent ?: return
        val uri = intent.data ?: return
        if (intent.getBooleanExtra(DEEPLINK_CONSUMED, false)) return
        PLYDeeplinkManager.handle(uri, activity)
    }

    /**
     * Marks [deeplink] as handled, on the intent of [activity] when that intent carries it, so
     * the activity callbacks don't hand it to the SDK a second time (on resume, or after a
     * configuration change).
     */
    fun markIntentDeeplinkConsumed(deeplink: Uri, activity: Activity?) {
        val intent = activity?.intent ?: return
        if (intent.data == deeplink) intent.putExtra(DEEPLINK_CONSUMED, true)
    }

    /**
     * Starts a new session when there is none yet or the app stayed in the background for at
     * least [BACKGROUND_THRESHOLD] seconds.
     */
    private fun onForeground(now: Long) {
        val lastBackground = backgroundedAt
        val expired = lastBackground != null &&
            TimeUnit.MILLISECONDS.toSeconds(now - lastBackground) >= BACKGROUND_THRESHOLD
        if (sessionId == null || expired) startSession(now)
    }

    private fun startSession(now: Long) {
        sessionId = UUID.randomUUID().toString()
        sessionStartedAt = now
        val currentDate = Date(now)
        val previousSessionAt = (getValue(BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT) as? String)?.let { DateUtils.toDate(it) }
        setValue(BuiltInAttribute.LegitimateInterest.NUMBER_OF_APP_SESSIONS, numberOfAppSessions + 1)
        previousSessionAt?.let { setValue(BuiltInAttribute.Consent.LAST_APP_SESSION_AT, DateUtils.toISO8601(it)) }
        setValue(BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT, DateUtils.toISO8601(currentDate))
        // Consecutive days: same day keeps the count, the next day adds one, a gap restarts at 1.
        val consecutiveDays = getValue(BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED) as? Int ?: 0
        val newConsecutiveDays = when {
            previousSessionAt == null -> 1
            DateUtils.isSameDay(previousSessionAt, currentDate) -> maxOf(consecutiveDays, 1)
            DateUtils.isSameDay(Date(previousSessionAt.time + TimeUnit.DAYS.toMillis(1)), currentDate) -> consecutiveDays + 1
            else -> 1
        }
        setValue(BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED, newConsecutiveDays)
        PLYLogger.d("New app session $sessionId (session #$numberOfAppSessions)")
    }

    /** Records the attributes that describe this launch of the app. */
    private fun recordLaunch() {
        val storage = PLYManager.storage
        if (storage.appInstalledAt == null) {
            storage.appInstalledAt = DateUtils.getCurrentDate()
            isFirstLaunch = true
        }
        setValue(BuiltInAttribute.LegitimateInterest.APP_INSTALLED_AT, storage.appInstalledAt)
        setValue(BuiltInAttribute.LegitimateInterest.SDK_VERSION, Fenteno.sdkVersion)
        val appVersion = PLYManager.safeContext?.let { context ->
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        }
        setValue(BuiltInAttribute.LegitimateInterest.LAST_APP_VERSION_LAUNCHED, appVersion)
    }

    /**
     * Reads the store's country and the user's subscription state, which decide the offers the
     * user can get.
     */
    suspend fun fetchEligibility() {
        PLYStoreManager.getStoreCountry()?.let {
            setValue(BuiltInAttribute.LegitimateInterest.STOREFRONT_COUNTRY_CODE, it)
        }
        setOfferEligibility()
    }

    /** Records whether the user owns a non-consumable product. */
    fun setHasNonConsumable(newValue: Boolean) {
        setValue(BuiltInAttribute.LegitimateInterest.HAS_NON_CONSUMABLE, newValue)
    }

    /**
     * Recomputes [isEligibleForIntroOffer]: a user who ever had a subscription, in the store
     * history or in the backend's subscriptions, can't take an introductory offer any more.
     */
    fun setOfferEligibility() {
        val hadSubscriptionInStore = PLYPurchasesStorage.purchases.any {
            it.type == DistributionType.RENEWING_SUBSCRIPTION || it.type == DistributionType.NON_RENEWING_SUBSCRIPTION
        }
        val hadSubscription = PLYUserSubscriptionsStorage.getActiveSubscriptions().isNotEmpty() ||
            PLYUserSubscriptionsStorage.getExpiredSubscriptions().isNotEmpty()
        isEligibleForIntroOffer = !hadSubscriptionInStore && !hadSubscription
    }

    override fun updateActiveSubscriptions(facts: ActiveSubscriptionSessionFacts) {
        activeSubscriptionAttributes.forEach { removeValue(it) }
        setValue(BuiltInAttribute.LegitimateInterest.HAS_ACTIVE_SUBSCRIPTION, facts.hasActiveSubscription)
        setValue(BuiltInAttribute.LegitimateInterest.CURRENT_ACTIVE_PRODUCT_IDS, facts.activeProductIds)
        setValue(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, facts.cumulatedRevenuesInUsd)
        setValue(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_PLAN, facts.latestPlanVendorId)
        setValue(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_PROMOTIONAL_OFFER, facts.latestPromotionalOfferId)
        setValue(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_OFFER_TYPE, facts.latestOfferType)
        setValue(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_STATUS, facts.latestStatus)
        setValue(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_STARTED_AT, facts.latestStartedAt)
        setValue(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT, facts.latestNextRenewalAt)
        updateUserCumulatedRevenues()
    }

    override fun updateExpiredSubscriptions(facts: ExpiredSubscriptionSessionFacts) {
        expiredSubscriptionAttributes.forEach { removeValue(it) }
        setValue(BuiltInAttribute.LegitimateInterest.HAS_EXPIRED_SUBSCRIPTION, facts.hasExpiredSubscription)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, facts.cumulatedRevenuesInUsd)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN, facts.latestPlanVendorId)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER, facts.latestPromotionalOfferId)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE, facts.latestOfferType)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STATUS, facts.latestStatus)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT, facts.latestStartedAt)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT, facts.latestExpiredAt)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS, facts.latestDurationInDays)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS, facts.latestDurationInWeeks)
        setValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS, facts.latestDurationInMonths)
        updateUserCumulatedRevenues()
    }

    /** The user's revenues: those of the active and of the expired subscriptions. */
    private fun updateUserCumulatedRevenues() {
        val active = (getValue(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD) as? Float) ?: 0f
        val expired = (getValue(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD) as? Float) ?: 0f
        setValue(BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD, active + expired)
    }

    /**
     * The built-in attributes, as sent with events, receipts and screen requests: the stored
     * values, the counters kept with the user data and the subscriptions. Attributes refused by
     * privacy are left out.
     */
    fun sessionStorageToMap(): Map<String, Any> {
        val map = linkedMapOf<String, Any>()
        preferences?.all?.forEach { (key, value) ->
            val attribute = attributesByKey[key] ?: return@forEach
            val allowed = PLYManager.privacyManager.ifAttributeAllowed(attribute) { value } ?: return@forEach
            map[key] = if (allowed is Set<*>) allowed.toList() else allowed
        }
        PLYUserDataStorage.builtInAttributes().forEach { (attribute, value) ->
            PLYManager.privacyManager.ifAttributeAllowed(attribute) { value }?.let { map[attribute.key] = it }
        }
        PLYManager.privacyManager.ifAttributeAllowed(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTIONS) {
            emittedActiveSubscriptions()
        }?.let { map[KEY_ACTIVE_SUBSCRIPTIONS] = it }
        PLYManager.privacyManager.ifAttributeAllowed(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTIONS) {
            emittedExpiredSubscriptions()
        }?.let { map[KEY_EXPIRED_SUBSCRIPTIONS] = it }
        PLYManager.storage.timeDrift.takeIf { it != 0L }?.let { drift ->
            PLYManager.privacyManager.ifAttributeAllowed(BuiltInAttribute.LegitimateInterest.TIME_DRIFT) { drift }
                ?.let { map[BuiltInAttribute.LegitimateInterest.TIME_DRIFT.key] = it }
        }
        return map
    }

    /** Drops every stored built-in attribute; the debug flag, which is not one, is kept. */
    fun clearAll() {
        preferences?.edit {
            attributesByKey.keys.forEach { remove(it) }
        }
    }

    /** Drops what was derived from the user's purchases, before entitlements are refreshed. */
    fun clearStorage() {
        clearSubscriptionsStorage()
        removeValue(BuiltInAttribute.LegitimateInterest.HAS_NON_CONSUMABLE)
    }

    /** Drops what was derived from the user's subscriptions, when the user changes. */
    fun clearSubscriptionsStorage() {
        (activeSubscriptionAttributes + expiredSubscriptionAttributes).forEach { removeValue(it) }
    }

    /** Drops the attributes whose purpose the user just refused. */
    fun clearForPrivacy(attributes: List<BuiltInAttribute>) {
        if (attributes.isEmpty()) return
        preferences?.edit {
            attributes.forEach { remove(it.key) }
        }
    }

    fun clearLastPurchasedActionPresentation() {
        lastPurchasedActionPresentation = null
    }

    /** The stored value of [attribute], when privacy allows it. */
    private fun getValue(attribute: BuiltInAttribute): Any? =
        PLYManager.privacyManager.ifAttributeAllowed(attribute) { preferences?.all?.get(attribute.key) }

    /** Stores [value] for [attribute] when privacy allows it; null removes it. */
    private fun setValue(attribute: BuiltInAttribute, value: Any?) {
        PLYManager.privacyManager.ifAttributeAllowed(attribute) {
            preferences?.edit {
                val key = attribute.key
                when (value) {
                    null -> remove(key)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Float -> putFloat(key, value)
                    is Double -> putFloat(key, value.toFloat())
                    is Collection<*> -> putStringSet(key, value.map { it.toString() }.toSet())
                    else -> putString(key, value.toString())
                }
            }
        }
    }

    private fun removeValue(attribute: BuiltInAttribute) {
        preferences?.edit { remove(attribute.key) }
    }
}
