package io.fenteno.storage.userData

import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.EventFacts
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The data the SDK keeps about the user in `user_data.json`: custom user attributes, dynamic
 * offerings, and counters of the screens, placements, A/B tests, campaigns and custom events the
 * user saw or triggered. The counters feed the built-in attributes.
 *
 * The file is read once at start ([load]); every change is applied in memory and written in the
 * background.
 */
internal object PLYUserDataStorage {
    private const val FILE_NAME = "user_data.json"

    private val engine = JsonFileStorage(FILE_NAME, StorageJson.json, PLYUserData.serializer(), fentenoScope)

    private val lock = Any()

    @Volatile
    private var userData = PLYUserData()

    /** Bumped on every change, so a late [load] never overwrites newer data. */
    private var generation = 0

    /** The read of the file, started by the first [load] or suspending read. */
    private var loadJob: Deferred<Unit>? = null

    /**
     * Reads the file into memory once, unless something was changed in memory meanwhile, in which
     * case the in-memory data wins and is written back.
     */
    suspend fun load() {
        ensureLoading().await()
    }

    private fun ensureLoading(): Deferred<Unit> = synchronized(lock) {
        loadJob ?: fentenoScope.async { readFile() }.also { loadJob = it }
    }

    private suspend fun readFile() {
        val startGeneration = synchronized(lock) { generation }
        val stored = engine.load(false)
        val applied = synchronized(lock) {
            if (stored != null && generation == startGeneration) {
                userData = stored
                true
            } else false
        }
        if (!applied && stored != null) save()
    }

    /** Waits for the file to be read, so a suspending read never misses what it holds. */
    internal suspend fun awaitLoaded() {
        if (PLYManager.safeContext != null) load()
    }

    fun getUserData(): PLYUserData = userData

    private fun update(transform: (PLYUserData) -> PLYUserData) {
        synchronized(lock) {
            userData = transform(userData)
            generation++
        }
        save()
    }

    private fun save() {
        engine.save { synchronized(lock) { userData } }
    }

    // ---- User attributes -------------------------------------------------------------------

    /** The custom user attributes, with their values as Kotlin values (String, Int, List…). */
    val userAttributes: Map<String, Any>
        get() = userData.userAttributes.mapNotNull { attribute ->
            attribute.value.toAttributeValue()?.let { attribute.key to it }
        }.toMap()

    /** The stored attribute [key], or null. */
    fun getUserAttribute(key: String): PLYUserAttribute? = userData.userAttributes.firstOrNull { it.key == key }

    /** Stores [attribute], replacing the one with the same key. */
    fun setUserAttribute(attribute: PLYUserAttribute) {
        update { data ->
            data.copy(userAttributes = data.userAttributes.filter { it.key != attribute.key } + attribute)
        }
    }

    fun removeUserAttribute(key: String) {
        update { data -> data.copy(userAttributes = data.userAttributes.filter { it.key != key }) }
    }

    /** Drops every custom user attribute at once, without waiting for the file. */
    fun clearUserAttributesSync() {
        update { data -> data.copy(userAttributes = emptyList()) }
    }

    // ---- Dynamic offerings -----------------------------------------------------------------

    /**
     * Shows [planVendorId] (with [offerVendorId], if given) wherever the offering [reference]
     * appears. False when the plan or offer is not in the catalogue, or when the maximum number of
     * offerings of the configuration is reached.
     */
    suspend fun setDynamicOffering(reference: String, planVendorId: String, offerVendorId: String?): Boolean {
        awaitLoaded()
        val plan = Fenteno.plan(planVendorId)
        if (plan == null) {
            PLYLogger.e("Dynamic offering $reference not set: no plan with vendor id $planVendorId.")
            return false
        }
        if (offerVendorId != null && plan.promoOffers.none { it.vendorId == offerVendorId }) {
            PLYLogger.e("Dynamic offering $reference not set: plan $planVendorId has no offer $offerVendorId.")
            return false
        }
        val maxNumber = PLYManager.configuration.offeringMaxNumber
        val offering = PLYDynamicOffering(reference, planVendorId, offerVendorId)
        var accepted = false
        update { data ->
            if (!data.offerings.containsKey(reference) && data.offerings.size >= maxNumber) {
                data
            } else {
                accepted = true
                data.copy(offerings = LinkedHashMap(data.offerings).apply { put(reference, offering) })
            }
        }
        if (!accepted) PLYLogger.e("Dynamic offering $reference not set: at most $maxNumber offerings can be set.")
        return accepted
    }

    suspend fun getDynamicOfferings(): List<PLYDynamicOffering> {
        awaitLoaded()
        return internalDynamicOfferings
    }

    /** The dynamic offerings, as sent with every request. */
    val internalDynamicOfferings: List<PLYDynamicOffering>
        get() = userData.offerings.values.toList()

    fun removeDynamicOffering(reference: String) {
        update { data -> data.copy(offerings = LinkedHashMap(data.offerings).apply { remove(reference) }) }
    }

    fun clearDynamicOfferings() {
        update { data -> data.copy(offerings = linkedMapOf()) }
    }

    // ---- Screens, campaigns, custom events -------------------------------------------------

    /** Counts a display of the screen, placement and A/B test the event concerns. */
    fun onPresentationDisplayed(facts: EventFacts, date: String) {
        if (PLYManager.privacyManager.disallowScreens()) return
        update { data ->
            val screens = LinkedHashMap(data.screens)
            facts.presentationId?.let { id ->
                val screen = screens[id] ?: PLYScreenEntity(id)
                screens[id] = screen.copy(displayCount = screen.displayCount + 1, lastDisplayDate = date)
            }
            val placements = LinkedHashMap(data.placements)
            if (!PLYManager.privacyManager.disallowPlacements()) {
                facts.placementId?.let { id ->
                    val placement = placements[id] ?: PLYPlacementEntity(id)
                    placements[id] = placement.copy(displayCount = placement.displayCount + 1, lastDisplayDate = date)
                }
            }
            val abTests = LinkedHashMap(data.abTests)
            facts.abTestId?.let { id -> abTests[id] = PLYABTestEntity(id, facts.abTestVariantId, date) }
            data.copy(screens = screens, placements = placements, abTests = abTests)
        }
    }

    /** Counts a display of the campaign the event concerns, with the current session number. */
    fun onCampaignDisplayed(facts: EventFacts, date: String) {
        val campaignId = facts.campaignId ?: return
        if (PLYManager.privacyManager.disallowCampaigns()) return
        update { data ->
            val campaigns = LinkedHashMap(data.campaigns)
            val campaign = campaigns[campaignId] ?: PLYCampaignEntity(campaignId)
            campaigns[campaignId] = campaign.copy(
                displayCount = campaign.displayCount + 1,
                firstDisplayDate = campaign.firstDisplayDate ?: date,
                lastDisplayDate = date,
                lastSessionNumber = PLYSessionManager.numberOfAppSessions,
            )
            data.copy(campaigns = campaigns)
        }
    }

    /** Counts a dismissal of the screen and placement the event concerns. */
    fun onPresentationClosed(facts: EventFacts, date: String) {
        if (PLYManager.privacyManager.disallowScreens()) return
        update { data ->
            val screens = LinkedHashMap(data.screens)
            facts.presentationId?.let { id ->
                val screen = screens[id] ?: PLYScreenEntity(id)
                screens[id] = screen.copy(dismissCount = screen.dismissCount + 1, lastDismissDate = date)
            }
            val placements = LinkedHashMap(data.placements)
            facts.placementId?.let { id ->
                val placement = placements[id] ?: PLYPlacementEntity(id)
                placements[id] = placement.copy(dismissCount = placement.dismissCount + 1)
            }
            data.copy(screens = screens, placements = placements)
        }
    }

    /** Records that a purchase was made from the screen [internalId] (and its placement). */
    fun updateConvertedScreenEntity(internalId: String, internalPlacementId: String?, date: String) {
        update { data ->
            val screens = LinkedHashMap(data.screens)
            screens[internalId] = (screens[internalId] ?: PLYScreenEntity(internalId)).copy(convertedDate = date)
            val placements = LinkedHashMap(data.placements)
            internalPlacementId?.let { id ->
                placements[id] = (placements[id] ?: PLYPlacementEntity(id)).copy(convertedDate = date)
            }
            data.copy(screens = screens, placements = placements)
        }
    }

    /** Counts a custom event that was sent. */
    fun onCustomEventTracked(eventName: String, date: String) {
        update { data ->
            val events = LinkedHashMap(data.customEvents)
            val event = events[eventName] ?: CustomEventEntity(eventName)
            events[eventName] = event.copy(trackedCount = event.trackedCount + 1, lastTrackedDate = date)
            data.copy(customEvents = events)
        }
    }

    fun getCampaignEntity(id: String): PLYCampaignEntity? = userData.campaigns[id]

    /** Forgets the screens, placements and A/B tests seen. */
    fun clearScreens() {
        update { data -> data.copy(screens = linkedMapOf(), placements = linkedMapOf(), abTests = linkedMapOf()) }
    }

    fun clearCampaigns() {
        update { data -> data.copy(campaigns = linkedMapOf()) }
    }

    fun clearCustomEventCounters() {
        update { data -> data.copy(customEvents = linkedMapOf()) }
    }

    /**
     * The built-in attributes computed from the counters (before the privacy gate, which the
     * session manager applies).
     */
    fun builtInAttributes(): Map<BuiltInAttribute, Any> {
        val data = userData
        val map = linkedMapOf<BuiltInAttribute, Any>()
        val screens = data.screens.values
        val placements = data.placements.values
        map[BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN] = screens.associate { it.id to it.displayCount }
        map[BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN] = screens.associate { it.id to it.dismissCount }
        map[BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT] = placements.associate { it.id to it.displayCount }
        map[BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT] = placements.associate { it.id to it.dismissCount }
        map[BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED] = screens.sumOf { it.displayCount }
        map[BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED] = screens.sumOf { it.dismissCount }
        map[BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT] =
            screens.mapNotNull { screen -> screen.lastDisplayDate?.let { screen.id to it } }.toMap()
        map[BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT] =
            placements.mapNotNull { placement -> placement.lastDisplayDate?.let { placement.id to it } }.toMap()
        screens.latestBy { it.lastDisplayDate }?.let {
            map[BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED] = it.id
            map[BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT] = it.lastDisplayDate!!
        }
        screens.latestBy { it.lastDismissDate }?.let {
            map[BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED] = it.id
            map[BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT] = it.lastDismissDate!!
        }
        screens.latestBy { it.convertedDate }?.let { map[BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED] = it.id }
        placements.latestBy { it.lastDisplayDate }?.let { map[BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED] = it.id }
        placements.latestBy { it.convertedDate }?.let { map[BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED] = it.id }

        val campaigns = data.campaigns.values
        map[BuiltInAttribute.Consent.NUMBER_OF_CAMPAIGNS_DISPLAYED] = campaigns.sumOf { it.displayCount }
        map[BuiltInAttribute.Consent.CAMPAIGNS_FIRST_DISPLAYED_AT] =
            campaigns.mapNotNull { campaign -> campaign.firstDisplayDate?.let { campaign.id to it } }.toMap()
        map[BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAYED_AT] =
            campaigns.mapNotNull { campaign -> campaign.lastDisplayDate?.let { campaign.id to it } }.toMap()
        map[BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER] = campaigns.associate { it.id to it.lastSessionNumber }

        val events = data.customEvents.values
        map[BuiltInAttribute.Consent.CUSTOM_EVENTS_TRACKED] = events.associate { it.name to it.trackedCount }
        map[BuiltInAttribute.Consent.CUSTOM_EVENTS_LAST_TRACKED] =
            events.mapNotNull { event -> event.lastTrackedDate?.let { event.name to it } }.toMap()

        val abTests = data.abTests.values
        map[BuiltInAttribute.LegitimateInterest.AB_TESTS] = abTests.associate { it.id to (it.variantId ?: "") }
        abTests.latestBy { it.lastDisplayDate }?.let { latest ->
            map[BuiltInAttribute.LegitimateInterest.LATEST_AB_TEST_ID] = latest.id
            latest.variantId?.let { map[BuiltInAttribute.LegitimateInterest.LATEST_AB_TEST_VARIANT_ID] = it }
        }
        return map
    }

    /** The item whose [date] is the most recent; items without a date are skipped. */
    private fun <T> Collection<T>.latestBy(date: (T) -> String?): T? =
        filter { date(it) != null }.maxByOrNull { DateUtils.toEpoch(date(it)!!) ?: 0L }
}

/**
 * The stored JSON value as a Kotlin value: a string, boolean, Int/Long/Double, or a list of them.
 */
internal fun JsonElement.toAttributeValue(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        isString -> content
        booleanOrNull != null -> booleanOrNull
        intOrNull != null -> intOrNull
        longOrNull != null -> longOrNull
        else -> doubleOrNull
    }
    is JsonArray -> mapNotNull { it.toAttributeValue() }
    is JsonObject -> mapValues { it.value.toAttributeValue() }
}

/**
 * The offerings as compact JSON, for the `X-OFFERING` header.
 */
internal fun List<PLYDynamicOffering>.toMinifiedJson(): String =
    StorageJson.json.encodeToString(ListSerializer(PLYDynamicOffering.serializer()), this)
