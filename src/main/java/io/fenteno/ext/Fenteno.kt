package io.fenteno.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.fenteno.billing.Store
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.fentenoScope
import io.fenteno.common.toPLYError
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.managers.presentation.displayAsyncPresentation
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.userData.PLYDynamicOffering
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.presentation.models.PLYTransition
import java.time.Instant
import java.util.Date
import java.util.EnumMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.StateFlow

/**
 * The object holds UI objects such as playerView and listeners statically. close() nulls those
 * fields.
 */
@SuppressLint("StaticFieldLeak")
object Fenteno {
    internal val mutableDataPurchase: MutableLiveData<PLYPlan> = MutableLiveData()

    fun getPurchaseStateLiveData(): LiveData<State> = PLYStoreManager.purchaseStateLiveData

    val purchaseState: StateFlow<State> get() = PLYStoreManager.purchaseState

    internal var apiKey: String? = null

    @JvmStatic
    internal var environment: PLYAPIEnvironment = PLYAPIEnvironment.Production
        set(value) {
            field = value
            // Before initialization only the field changes. After initialization, every assignment
            // resets the network layer, including one from Builder.build when proxy() was called.
            if (PLYManager.isInitialized()) PLYManager.resetNetwork()
        }

    @JvmStatic
    var networkTimeOut = 10L

    @JvmStatic
    var playerView: Any? = null

    @JvmStatic
    var lottieView: (() -> ImageView)? = null

    @JvmStatic
    var eventListener: EventListener? = null

    @JvmStatic
    var userAttributeListener: UserAttributeListener? = null

    @JvmStatic
    var uiHandler: PLYUIHandler? = null

    @JvmStatic
    var purchaseListener: PurchaseListener? = null

    /** Listener set through [Builder.webRedemptionListener]. */
    internal var webRedemptionListener: PLYWebRedemptionListener? = null

    /** `true` when the app handles the redemption alert itself. */
    internal var appHandlesRedemptionAlert: Boolean = false

    /**
     * Defines the verbosity's level of Fenteno SDK. Default value is ERROR
     * @param logLevel enables different levels of log
     */
    @JvmStatic
    var logLevel: LogLevel = LogLevel.ERROR

    /**
     * Defines whether to record the Logs
     * @param recordLogs
     * - true to record the logs
     * - false to not record the logs
     * Default value is false
     */
    @JvmStatic
    var recordLogs: Boolean = false

    /**
     * Defines whether to output logs in Logcat
     * @param enabled
     * - true to output the logs in Logcat
     * - false to not output logs in Logcat
     * Default value is true
     */
    @JvmStatic var logcatEnabled: Boolean = true

    @JvmStatic
    var appTechnology: PLYAppTechnology = PLYAppTechnology.NATIVE

    @JvmStatic
    var sdkBridgeVersion: String? = null

    @JvmStatic
    val sdkVersion: String = "6.2.0"

    @JvmStatic
    @Volatile
    var allowDeeplink: Boolean = true
        set(value) {
            // Assigning the current value is a no-op. Only a false-to-true change after
            // initialization reopens deeplinks; setting false merely stores the flag.
            // Builder.build assigns through this setter, so rebuilding with true does not trigger
            // openDeepLinks again.
            if (field == value) return
            field = value
            if (value && PLYManager.isInitialized()) PLYDeeplinkManager.openDeepLinks()
        }

    @JvmStatic
    @Volatile
    var allowCampaigns: Boolean = true
        set(value) {
            // Same rule as allowDeeplink: only a change to true after initialization reopens held
            // deeplinks.
            if (field == value) return
            field = value
            if (value && PLYManager.isInitialized()) PLYDeeplinkManager.openDeepLinks()
        }

    @JvmStatic
    @Volatile
    var automaticDeeplinkHandling: Boolean = true

    @JvmStatic
    var runningMode: PLYRunningMode = PLYRunningMode.Observer

    @JvmStatic
    var language: Locale? = null

    /**
     * Deeplink URI passed via [Fenteno.Builder.handleDeeplink]. Set at
     * builder-build time and consumed (then nulled) by [start]. The deeplink is
     * handed to [PLYDeeplinkManager.handle], so the behaviour matches
     * [handleDeeplink]. Reads and resets happen in `synchronized(this)` blocks.
     */
    @Volatile
    internal var pendingBuilderDeeplink: android.net.Uri? = null

    /**
     * Returns the mutable [LiveData] of `PLYPlan` to be notified when a purchase is made.
     */
    @JvmStatic
    fun livePurchase(): LiveData<PLYPlan> {
        // Exposed as read-only LiveData; only the SDK posts purchased plans to it.
        return mutableDataPurchase
    }

    @JvmStatic
    fun userLogin(userId: String, callback: ((Boolean) -> Unit)? = null) {
        PLYUserManager.loginUser(userId, callback)
    }

    /**
     * Logs the current user out.
     *
     * Device information such as screens and campaigns displayed is cleared,
     * and custom user attributes too unless [clearUserAttributes] is false.
     * @param clearUserAttributes whether custom user attributes are cleared
     */
    @JvmStatic
    fun userLogout(clearUserAttributes: Boolean = true) {
        toLog("Logout will clear device information such as screens and campaigns displayed, by default it will also clear custom user attributes unless you pass false as argument.", "https://links.example/su/ZPP7PwAB", LogLevel.INFO)
        PLYUserManager.logoutUser(clearUserAttributes)
    }

    @JvmStatic
    fun isAnonymous(): Boolean = PLYManager.storage.vendorUserId == null

    @JvmStatic
    val anonymousUserId: String
        get() = PLYManager.storage.getAnonymousUserId()

    @JvmStatic
    fun addLogger(logging: PLYLogging) {
        PLYLogger.addLogger(logging)
    }

    /**
     * Starts Fenteno SDK
     * @param [initialized] called with an error when the configuration failed, or with null.
     */
    @JvmStatic
    fun start(initialized: ((PLYError?) -> Unit)? = null) {
        PLYManager.wirePortHolder()
        PLYLogger.d("Start SDK")

        // Builder-handed redemption deeplinks are handled right away;
        // other deferred work is flushed only after configure resolves.
        consumePendingBuilderRedemption()

        // This is the single completion path for both a normal configure result and an exception
        // thrown by configure. On success the deferred deeplink and redemption are flushed. On
        // failure the pending redemption is dropped. The caller's callback always runs last, after
        // that work.
        val onConfigured: (PLYError?) -> Unit = { error ->
            if (error == null) {
                // Flush the builder-handed deeplink and any pending redemption.
                consumePendingBuilderDeeplink()
                // This runs only after configure succeeded. Flushing earlier would process the
                // redemption before the SDK can act on it.
                PLYManager.redemptionManager.flushPendingRedemption()
            } else {
                // Configure failed: drop the pending redemption.
                PLYManager.redemptionManager.abandonPendingRedemption()
            }
            initialized?.invoke(error)
        }

        fentenoScope.launch {
            try {
                PLYManager.configure(onConfigured)
            } catch (e: Exception) {
                PLYLogger.e("Unable to configure Fenteno ${e.message}", e)
                // A thrown exception is reported as PLYError.Unknown through onConfigured. The
                // pending redemption is then abandoned exactly as for a reported configure error.
                onConfigured.invoke(PLYError.Unknown(e))
            }
        }
    }

    @JvmStatic
    fun start() {
        start(null)
    }

    /**
     * @return [Boolean]
     * - true when the SDK is configured
     * - false otherwise
     */
    @JvmStatic
    fun isStarted(): Boolean {
        return PLYManager.isConfigured()
    }

    /**
     * Removes action interceptors and listeners, resets deeplink handling and closes the SDK.
     * [start] must be called again to use it afterwards.
     */
    @JvmStatic
    fun close() {
        // Interceptors and listeners are dropped before the manager closes, so no callback reaches
        // app code while the SDK shuts down.
        PLYLogger.w("Closing Fenteno SDK, you will need to call Fenteno.start() to use it again.")
        removeAllActionInterceptors()
        eventListener = null
        uiHandler = null
        purchaseListener = null
        webRedemptionListener = null
        appHandlesRedemptionAlert = false
        playerView = null
        PLYDeeplinkManager.reset()
        PLYManager.close()
    }

    @JvmStatic
    fun closeAllScreens() {
        // Closing screens is UI work, so it is queued from the main dispatcher.
        fentenoScope.launch(Dispatchers.Main) {
            ActionsOrchestrator.enqueue(
                PLYPresentationAction.CloseAll(PLYCloseReason.PROGRAMMATIC),
                PLYPresentationViewController.current,
                true
            )
        }
    }

    /**
     * Debug mode flag stored by the session manager.
     */
    @JvmStatic
    var isDebugMode: Boolean
        get() = PLYSessionManager.debugModeEnabled
        set(value) {
            // Before initialization only the stored flag is updated.
            if (!PLYManager.isInitialized()) {
                // Before initialization there is no telemetry controller state to re-gate, so only
                // the flag is stored.
                PLYSessionManager.debugModeEnabled = value
                return
            }
            // The change is computed before the write; otherwise it would always be false.
            // Telemetry is re-gated only on a real change, so repeated assignments of the same
            // value cost nothing.
            val changed = PLYSessionManager.debugModeEnabled != value
            PLYSessionManager.debugModeEnabled = value
            if (changed) {
                // Re-gate telemetry when the flag actually changed.
                PLYManager.telemetryController.regateAsync()
            }
        }

    /**
     * Displays the screen of a placement
     * @param context context used to display the screen
     * @param placementId id of the placement
     * @param transition optional transition
     * @param dismissCallback called with the outcome of the screen, or with the error when it could not be displayed
     */
    @JvmStatic
    @JvmOverloads
    fun display(
        context: Context,
        placementId: String,
        transition: PLYTransition? = null,
        dismissCallback: ((PLYPresentationOutcome) -> Unit)? = null
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                // Passed as is, so a null callback leaves the dismissal to the default handler.
                displayAsyncPresentation(context, placementId, transition, dismissCallback)
            } catch (t: Throwable) {
                // Any failure, including one thrown while loading the screen, is delivered as an
                // outcome carrying the error rather than propagated.
                dismissCallback?.invoke(PLYPresentationOutcome(null, null, null, error = t.toPLYError()))
            }
        }
    }

    @JvmStatic
    fun clientPresentationDisplayed(presentation: PLYPresentationBase.Loaded) {
        // Only CLIENT presentations are recorded; for any other type an error is logged and
        // nothing is reported.
        if (presentation.type != PLYPresentationType.CLIENT) {
            PLYLogger.e("The method clientPresentationDisplayed() is used to notify Fenteno that you are displaying one of your own paywall but the presentation you passed in your parameters is a Fenteno presentation.")
            return
        }

        // Recorded as the last displayed presentation, so clientPresentationClosed reports it.
        PLYPresentationManager.sessionStarted(presentation)
        PLYPresentationManager.presentationDisplayed(presentation)
    }

    @JvmStatic
    fun clientPresentationClosed(presentation: PLYPresentationBase.Loaded) {
        PLYPresentationManager.presentationClosed(presentation)
    }

    /**
     * Get products info configured in the Fenteno console
     */
    @JvmStatic
    fun allProducts(onSuccess: (List<PLYProduct>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val products = allProducts()
                onSuccess.invoke(products)
            } catch (t: Throwable) {
                onError.invoke(t)
            }
        }
    }

    @JvmStatic
    fun allProducts(callback: ProductsListener) {
        allProducts({ callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    suspend fun allProducts(): List<PLYProduct> {
        return PLYProductsManager.allProducts(true)
    }

    /**
     * Get a particular product info configured in the Fenteno console
     * @param vendorId ID of the product in the Fenteno console
     */
    suspend fun product(vendorId: String): PLYProduct? {
        // The full product list is loaded, and null is returned when no product has this vendorId.
        return allProducts().firstOrNull { it.vendorId == vendorId }
    }

    /**
     * Get a particular product info configured in the Fenteno console
     * @param vendorId ID of the product in the Fenteno console
     */
    @JvmStatic
    fun product(vendorId: String, onSuccess: (PLYProduct?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val product = product(vendorId)
                onSuccess.invoke(product)
            } catch (e: Throwable) {
                onError.invoke(e)
            }
        }
    }

    @JvmStatic
    fun product(vendorId: String, callback: ProductListener) {
        product(vendorId, { callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    /**
     * Get a particular plan info configured in the Fenteno console
     * @param vendorId ID of the plan in the Fenteno console
     */
    suspend fun plan(vendorId: String?): PLYPlan? {
        // A null vendorId returns null without loading products.
        if (vendorId == null) return null
        return allProducts().flatMap { it.plans }.firstOrNull { it.vendorId == vendorId }
    }

    /**
     * Get a particular plan info configured in the Fenteno console
     * @param vendorId ID of the plan in the Fenteno console
     */
    @JvmStatic
    fun plan(vendorId: String?, onSuccess: (PLYPlan?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val plan = plan(vendorId)
                onSuccess.invoke(plan)
            } catch (t: Throwable) {
                onError.invoke(t)
            }

        }
    }

    @JvmStatic
    fun plan(vendorId: String, callback: PlanListener) {
        plan(vendorId, { callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    /**
     * Get Plan linked to the particular SKU configured in their store and the base plan id (google only)
     * @param sku SKU of the plan in their store
     * @param basePlanId base plan id in google (use only for Google)
     */
    suspend fun plan(sku: String, basePlanId: String?): PLYPlan? {
        val plans = allProducts().flatMap { it.plans }
        // Both the store SKU and the base plan must match; the first matching plan across all
        // products wins.
        return plans.find { it.productId == sku && it.sameBasePlan(basePlanId) }
    }

    /**
     * Get Plan linked to the particular SKU configured in their store and the base plan id (google only)
     * @param sku SKU of the plan in their store
     * @param basePlanId base plan id in google (use only for Google)
     */
    @JvmStatic
    fun plan(sku: String, basePlanId: String?, onSuccess: (PLYPlan?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val plan = plan(sku, basePlanId)
                onSuccess.invoke(plan)
            } catch (e: Throwable) {
                onError.invoke(e)
            }
        }
    }

    /**
     * Purchase a plan
     * @param activity activity used to launch the purchase
     * @param plan plan previously retrieved with plan(vendorId)
     * @param offer the promotional offer selected by the user
     * @param contentId used to link to a specific id
     */
    @JvmStatic
    fun purchase(
        activity: Activity,
        plan: PLYPlan,
        offer: PLYPromoOffer? = null,
        contentId: String? = null,
        onSuccess: ((PLYPlan?) -> Unit)? = null,
        onError: ((PLYError) -> Unit)? = null
    ) {
        // When the running mode does not allow validating transactions, only onError is called
        // with PLYError.Configuration. contentId and the flow handlers keep their previous values.
        if (runningMode.checkCanValidateTransaction()) {
            // contentId is written before the purchase starts so the store flow and emitted events
            // carry it. Passing null clears a value left by an earlier purchase.
            PLYStoreManager.contentId = contentId
            // Handlers are armed before the purchase or restore is launched so its result reaches
            // these callbacks.
            PLYStoreManager.armFlowHandlers(onSuccess, onError)

            PLYEvent.contentId = contentId

            PLYManager.purchase(
                activity,
                plan,
                offer
            )
        } else onError?.invoke(PLYError.Configuration)
    }

    /**
     * Restore all restorable user purchases
     */
    @JvmStatic
    fun restoreAllProducts(
        onSuccess: ((PLYPlan?) -> Unit)? = null,
        onError: ((PLYError) -> Unit)? = null
    ) {
        if (runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.armFlowHandlers(onSuccess, onError)
            PLYManager.restorePurchases(false)
        } else onError?.invoke(PLYError.Configuration)
    }

    /**
     * Silently restore all restorable user purchases
     */
    @JvmStatic
    fun silentRestoreAllProducts(
        onSuccess: ((PLYPlan?) -> Unit)? = null,
        onError: ((PLYError) -> Unit)? = null
    ) {
        if (runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.armFlowHandlers(onSuccess, onError)
            PLYManager.restorePurchases(true)
        } else onError?.invoke(PLYError.Configuration)
    }

    /**
     * Synchronizes the purchases of the device.
     * @param onSuccess called with the synchronized plan
     * @param onError called with the error, or with [PLYError.NoStoreConfigured] when no store is configured
     */
    @JvmStatic
    @JvmOverloads
    fun synchronize(
        onSuccess: ((PLYPlan?) -> Unit)? = null,
        onError: ((PLYError) -> Unit)? = null
    ) {
        // With no store, the error is reported and synchronization is never started. Installed
        // handlers are not touched.
        if (!PLYStoreManager.hasAnyStore()) {
            PLYLogger.w("synchronize() called with no store configured — no-op. Add a store via .stores(listOf(GoogleStore())) in Fenteno.Builder to enable purchase synchronization.")
            onError?.invoke(PLYError.NoStoreConfigured)
            return
        }
        // Handlers are installed only when at least one callback is given. Each handler clears
        // both fields before calling out, so a result or error is delivered once. With no
        // callbacks, any handlers already installed are left as they are.
        if (onSuccess != null || onError != null) {
            PLYStoreManager.synchronizeResultHandler = { plan ->
                PLYStoreManager.synchronizeResultHandler = null
                PLYStoreManager.synchronizeErrorHandler = null

                onSuccess?.invoke(plan)
            }
            PLYStoreManager.synchronizeErrorHandler = {
                PLYStoreManager.synchronizeResultHandler = null
                PLYStoreManager.synchronizeErrorHandler = null

                // A handler reached without an error still reports one, so onError is never lost.
                onError?.invoke(it ?: PLYError.Unknown())
            }
        }
        PLYManager.synchronizePurchases()
    }

    /**
     * Returns the active subscriptions of the user
     * @param invalidateCache whether the cached subscriptions are refreshed
     */
    @JvmStatic
    fun userSubscriptions(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        userSubscriptions(invalidateCache, { callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    @JvmStatic
    fun userSubscriptions(invalidateCache: Boolean = false, onSuccess: (List<PLYSubscriptionData>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val subscriptions = userSubscriptions(invalidateCache)
                onSuccess(subscriptions)
            } catch (t: Throwable) {
                onError.invoke(t)
            }
        }
    }

    suspend fun userSubscriptions(invalidateCache: Boolean = false): List<PLYSubscriptionData> {
        return PLYManager.getActiveSubscriptions(invalidateCache)
    }

    fun userSubscriptionsHistory(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        userSubscriptionsHistory(invalidateCache, { callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    fun userSubscriptionsHistory(invalidateCache: Boolean = false, onSuccess: (List<PLYSubscriptionData>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            fetchUserSubscriptionsHistory(invalidateCache, onError, onSuccess)
        }
    }

    suspend fun userSubscriptionsHistory(invalidateCache: Boolean = false): List<PLYSubscriptionData> {
        return PLYManager.getExpiredSubscriptions(invalidateCache)
    }

    /**
     * Handle a deeplink received by the app
     * @param deeplink received in intent
     * @return [Boolean] result of [PLYDeeplinkManager.handle]
     */
    @JvmStatic
    fun handleDeeplink(deeplink: Uri, activity: Activity? = null): Boolean {
        return PLYDeeplinkManager.handle(deeplink, activity)
    }

    /**
     * Called inside the success callback of [start] to flush a deeplink that
     * was supplied via [Fenteno.Builder.handleDeeplink] before
     * initialization began. The deeplink flows through
     * [PLYDeeplinkManager.handle] for consistent parsing with the
     * public [handleDeeplink] API.
     */
    @VisibleForTesting
    internal fun consumePendingBuilderDeeplink() {
        // Read-and-clear happens under the same lock as consumePendingBuilderRedemption and as the
        // builder's write. A given deeplink is therefore handed to the deeplink manager at most
        // once, even if start runs twice.
        val uri = synchronized(this) {
            val u = pendingBuilderDeeplink
            pendingBuilderDeeplink = null
            u
        } ?: return
        PLYDeeplinkManager.handle(uri)
    }

    /**
     * Handles the builder-supplied deeplink right away when it is a redemption deeplink.
     */
    @VisibleForTesting
    internal fun consumePendingBuilderRedemption() {
        val deeplink = synchronized(this) {
            // The `return`s inside this inline `synchronized` block leave the whole function and
            // release the lock. When there is no pending deeplink, or it is not a redemption
            // deeplink, nothing is cleared. A non-redemption deeplink therefore stays in place for
            // consumePendingBuilderDeeplink once configure succeeds.
            val u = pendingBuilderDeeplink ?: return
            if (!PLYDeeplinkManager.isRedeemDeeplink(u)) return
            // The field is cleared under the lock before handling, so the onConfigured flush
            // cannot handle the same redemption deeplink a second time.
            pendingBuilderDeeplink = null
            u
        }
        PLYDeeplinkManager.handleRedeemAtLaunch(deeplink)
    }

    /**
     * Get built in properties
     * @return Dictionary [Map<String, Any>] of built-in attributes stored in the session
     */
    @JvmStatic
    fun getBuiltInAttributes(): Map<String, Any> {
        // `ply_identifiers_as_public_id` is an SDK-internal flag, not an attribute.
        return PLYSessionManager.sessionStorageToMap().filterKeys { it != "ply_identifiers_as_public_id" }
    }

    /**
     * Get a built-in attribute
     * @param key key of the attribute
     * @return Any? value of the attribute, or null
     */
    @JvmStatic
    fun getBuiltInAttribute(key: String): Any? {
        // This reads the filtered map, so the internal flag key always returns null here.
        return getBuiltInAttributes()[key]
    }

    @JvmStatic
    fun setAttribute(attribute: Attribute, value: String) {
        // When third-party integrations are disallowed, the attribute is dropped and only logged.
        if (PLYManager.privacyManager.disallowThirdPartyIntegrations()) {
            PLYLogger.log("Failed to add external integration for $attribute with $value.", IllegalStateException("External Integrations are disabled from Privacy dataProcessingPurposes"))
            return
        }
        PLYIntegrationManager.setAttributes(EnumMap(mapOf(attribute to value)))
    }

    @JvmStatic
    fun setAttributes(attributes: HashMap<Attribute, String>) {
        if (PLYManager.privacyManager.disallowThirdPartyIntegrations()) {
            PLYLogger.log("Failed to add external integrations", IllegalStateException("External Integrations are disabled from Privacy dataProcessingPurposes"))
            return
        }
        val enumAttributes: EnumMap<Attribute, String> = EnumMap(Attribute::class.java)
        enumAttributes.putAll(attributes)
        PLYIntegrationManager.setAttributes(enumAttributes)
    }

    /**
     * Register an interceptor for a specific action type (Kotlin)
     * @param actionType The specific action class to intercept
     * @param interceptor Suspend lambda called with the interceptor info and the action,
     * returning the intercept result
     */
    @JvmStatic
    @PublishedApi
    @JvmName("interceptActionSuspend")
    internal fun interceptActionSuspend(
        actionType: KClass<out PLYPresentationAction>,
        interceptor: suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult
    ) {
        PLYPresentationViewController.registerInterceptor(actionType, interceptor)
    }

    /**
     * Register an action interceptor (Java - Callback-based)
     * @param actionType The specific action class to intercept
     * @param callback Java-friendly callback for intercepting actions
     */
    @JvmStatic
    fun interceptAction(
        actionType: Class<out PLYPresentationAction>,
        callback: PLYActionInterceptorCallback
    ) {
        // The Java Class is converted to its KClass so Java and Kotlin registrations for the same
        // action share one key. removeActionInterceptor(Class) uses the same conversion, so it
        // removes either.
        val kClass = actionType.kotlin
        PLYPresentationViewController.registerInterceptor(kClass) { info, action ->
            suspendCancellableCoroutine<PLYInterceptResult> { continuation ->
                // Only the first result resumes the continuation; later
                // invocations and invocations after cancellation are ignored.
                val resumed = AtomicBoolean(false)

                // A cancelled coroutine marks the slot as taken. A callback arriving later then
                // logs a warning instead of resuming a cancelled continuation.
                continuation.invokeOnCancellation {
                    resumed.set(true)
                }

                // getAndSet is atomic, so when the Java callback fires more than once, or from
                // several threads, exactly one invocation resumes the coroutine. Every other
                // invocation only logs.
                callback.onIntercept(info, action) { result: PLYInterceptResult ->
                    if (!resumed.getAndSet(true)) {
                        continuation.resume(result)
                    } else {
                        PLYLogger.w(
                            "Intercept callback for action '${actionType.simpleName}' was already resolved; " +
                            "ignoring duplicate invocation"
                        )
                    }
                }
            }
        }
    }

    /**
     * Remove an action interceptor for a specific action type (Kotlin)
     * @param actionType The specific action class to remove interceptor for
     */
    @JvmStatic
    @PublishedApi
    @JvmName("removeActionInterceptorKClass")
    internal fun removeActionInterceptorKClass(actionType: KClass<out PLYPresentationAction>) {
        PLYPresentationViewController.removeInterceptor(actionType)
    }

    /**
     * Remove an action interceptor for a specific action type (Java)
     * @param actionType The specific action class to remove interceptor for
     */
    @JvmStatic
    @JvmName("removeActionInterceptor")
    fun removeActionInterceptor(actionType: Class<out PLYPresentationAction>) {
        PLYPresentationViewController.removeInterceptor(actionType.kotlin)
    }

    /**
     * Remove all registered action interceptors
     */
    @JvmStatic
    fun removeAllActionInterceptors() {
        PLYPresentationViewController.removeAllInterceptors()
    }

    /**
     * Register an interceptor for a specific action class (Kotlin Reified - Coroutines)
     * @param T The specific PLYPresentationAction subclass to intercept
     * @param interceptor Suspend lambda that returns the intercept result
     *
     * Usage: interceptAction<PLYPresentationAction.Purchase> { info, action -> ... }
     *
     * The action parameter is typed as [T].
     */
    inline fun <reified T : PLYPresentationAction> interceptAction(noinline interceptor: suspend (PLYInterceptorInfo, T) -> PLYInterceptResult) =
        interceptActionSuspend(
            T::class
        ) { info, action -> interceptor(info, action as T) }

    /**
     * Remove an action interceptor for a specific action class (Kotlin Reified)
     * @param T The specific PLYPresentationAction subclass to remove interceptor for
     */
    inline fun <reified T : PLYPresentationAction> removeActionInterceptor() = removeActionInterceptorKClass(
        T::class
    )

    /**
     * Allow to register a callback dismiss handler shared by every screen displayed
     *
     * @param handler handler called with the dismiss outcome
     */
    @JvmStatic
    fun setDefaultPresentationDismissHandler(handler: ((PLYPresentationOutcome) -> Unit)?) {
        PLYPresentationViewController.setDefaultCallbackDismissHandler(handler)
    }

    /**
     * Register a provider that supplies custom (host-app) screens for the
     * flows engine.
     */
    @JvmStatic
    fun setCustomScreenProvider(provider: PLYCustomScreenProvider?) {
        PLYFlowManager.setCustomScreenProvider(provider)
    }

    /**
     * Tell Fenteno that the user has consumed the content they
     * purchased with a subscription.
     */
    @JvmStatic
    fun userDidConsumeSubscriptionContent() {
        PLYEventManager.newEvent(PLYEvent.SubscriptionContentUsed())
    }

    /**
     * Record a custom event with optional properties.
     */
    @JvmStatic
    @JvmOverloads
    fun emit(name: String, properties: Map<String, Any> = emptyMap()) {
        PLYEventManager.newEvent(PLYEvent.Custom(name, properties))
    }

    /**
     * Retrieve Fenteno SDK logs
     */
    @JvmStatic
    fun retrieveLogs(): List<String> {
        return PLYLogger.retrieveLogs()
    }

    /* --------------------------------------------------------
     * User attribute passthrough helpers
     * --------------------------------------------------------
     */

    /** Read a user attribute value by key. */
    @JvmStatic
    fun userAttribute(key: String): Any? = FentenoUserAttribute.get(key)

    /** Read all user attributes as a map. */
    @JvmStatic
    fun userAttributes(): Map<String, Any?> = FentenoUserAttribute.all

    @JvmStatic
    fun setUserAttribute(
        key: String,
        value: String,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, value, processingLegalBasis)

    @JvmStatic
    fun setUserAttribute(
        key: String,
        value: Int,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, value, processingLegalBasis)

    @JvmStatic
    fun setUserAttribute(
        key: String,
        value: Float,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, value, processingLegalBasis)

    @JvmStatic
    fun setUserAttribute(
        key: String,
        value: Boolean,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, value, processingLegalBasis)

    @JvmStatic
    fun setUserAttribute(
        key: String,
        value: Date,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, value, processingLegalBasis)

    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic
    fun setUserAttribute(
        key: String,
        value: Instant,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, value, processingLegalBasis)

    @JvmStatic
    fun setUserAttribute(
        key: String,
        values: Array<String>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, values, processingLegalBasis)

    @JvmStatic
    fun setUserAttribute(
        key: String,
        values: Array<Int>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, values, processingLegalBasis)

    @JvmStatic
    fun setUserAttribute(
        key: String,
        values: Array<Float>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, values, processingLegalBasis)

    @JvmStatic
    fun setUserAttribute(
        key: String,
        values: Array<Boolean>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.set(key, values, processingLegalBasis)

    @JvmStatic
    fun setUserAttributes(
        map: Map<String, Any>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.setMultiple(map, processingLegalBasis)

    @JvmStatic
    @JvmOverloads
    fun incrementUserAttribute(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.increment(key, value, processingLegalBasis)

    @JvmStatic
    @JvmOverloads
    fun decrementUserAttribute(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> = FentenoUserAttribute.decrement(key, value, processingLegalBasis)

    @JvmStatic
    fun clearUserAttributes(): Deferred<Boolean> = FentenoUserAttribute.clearAll()

    @JvmStatic
    fun clearUserAttribute(key: String): Deferred<Boolean> = FentenoUserAttribute.clear(key)

    /**
     * Clears the built-in user data stored by Fenteno: displayed
     * screens and campaigns, custom event counters, session data and subscription data.
     */
    fun clearBuiltInAttributes() {
        toLog("Clearing built-in attributes such as displayed screens, campaigns, a/b tests, active and expired subscriptions.", "https://links.example/su/fBC3osb0", LogLevel.WARN)
        // All five stores are cleared in turn.
        PLYUserDataStorage.clearScreens()
        PLYUserDataStorage.clearCampaigns()
        PLYUserDataStorage.clearCustomEventCounters()
        PLYSessionManager.clearAll()
        PLYUserSubscriptionsStorage.clear()
    }

    /**
     * Update the data processing consent managed by Fenteno.
     *
     * @param purposes the remaining purposes allowed to be processed
     */
    fun revokeDataProcessingConsent(
        purposes: Set<PLYDataProcessingPurpose>
    ) {
        // The given set replaces the allowed purposes; an empty set leaves none.
        PLYManager.privacyManager.setDataProcessingPurposes(purposes)
    }

    suspend fun setDynamicOffering(
        reference: String,
        planVendorId: String,
        offerVendorId: String? = null
    ): Boolean = PLYUserDataStorage.setDynamicOffering(reference, planVendorId, offerVendorId)

    /**
     * Callback variant of [setDynamicOffering]; the callback receives false on failure.
     */
    @JvmStatic
    fun setDynamicOffering(
        reference: String,
        planVendorId: String,
        offerVendorId: String? = null,
        callback: (Boolean) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            callback(
                try {
                    setDynamicOffering(reference, planVendorId, offerVendorId)
                } catch (_: Throwable) {
                    // Any failure, including cancellation, is reported as false. The callback is
                    // always called on Main.
                    false
                }
            )
        }
    }

    suspend fun getDynamicOfferings(): List<PLYDynamicOffering> =
        PLYUserDataStorage.getDynamicOfferings()

    /**
     * Callback variant of [getDynamicOfferings]; the callback receives an empty list on failure.
     */
    @JvmStatic
    fun getDynamicOfferings(callback: (List<PLYDynamicOffering>) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            callback(
                try {
                    getDynamicOfferings()
                } catch (_: Throwable) {
                    // Failures are reported as an empty list, so the callback cannot tell an error
                    // from having no offerings.
                    emptyList()
                }
            )
        }
    }

    @JvmStatic
    fun removeDynamicOffering(reference: String) {
        PLYUserDataStorage.removeDynamicOffering(reference)
    }

    @JvmStatic
    fun clearDynamicOfferings() {
        PLYUserDataStorage.clearDynamicOfferings()
    }

    /**
     * Sets the current theme mode preference for paywall rendering.
     *
     * @param mode the theme mode to apply
     */
    @JvmStatic
    fun setThemeMode(mode: PLYThemeMode) {
        PLYPresentationManager.currentThemeMode = mode
    }

    /**
     * Returns the current theme mode preference.
     */
    @JvmStatic
    fun getThemeMode(): PLYThemeMode = PLYPresentationManager.currentThemeMode

    class Builder(val context: Context) {
        private var apiKey: String? = null
        private var userId: String? = null
        private var anonymousUserId: UUID? = null
        private var overrideAnonymousUserId: Boolean = false
        private val stores: MutableList<Store> = mutableListOf()
        private  var logLevel: LogLevel = LogLevel.ERROR
        private var logcatEnabled: Boolean = true
        private var allowDeeplink: Boolean = true
        private var allowCampaigns: Boolean = true
        private var automaticDeeplinkHandling: Boolean = true
        private var deeplinkUri: android.net.Uri? = null
        private var runningMode: PLYRunningMode = PLYRunningMode.Observer
        /**
         * Used only to decide whether build logs the running-mode migration message.
         */
        private var runningModeExplicitlySet = false // for migration message
        private var themeMode: PLYThemeMode? = null
        private var proxyApiUrl: String? = null
        private var proxyExplicitlySet = false
        private var webRedemptionListener: PLYWebRedemptionListener? = null
        private var appHandlesRedemptionAlert: Boolean = false

        init {
            // Only the application context is kept, so holding it in the SDK never retains the
            // Activity passed to the builder.
            PLYManager.context = context.applicationContext
        }

        fun apiKey(apiKey: String) = apply {
            this.apiKey = apiKey
        }
        fun userId(userId: String?) = apply {
            this.userId = userId
        }

        /**
         * Sets the anonymous user id stored on the device by [build].
         * With [override] false, the id is only stored when none exists yet.
         */
        @JvmOverloads
        fun anonymousUserId(anonymousUserId: UUID?, override: Boolean = false) = apply {
            this.anonymousUserId = anonymousUserId
            this.overrideAnonymousUserId = override
        }

        fun stores(list: List<Store>) = apply {
            // Calls accumulate: two calls to stores() register both lists.
            stores.apply { addAll(list) }
        }
        fun logLevel(level: LogLevel) = apply {
            this.logLevel = level
        }
        fun logcatEnabled(enabled: Boolean) = apply {
            this.logcatEnabled = enabled
        }
        fun allowDeeplink(allow: Boolean) = apply {
            this.allowDeeplink = allow
        }
        fun allowCampaigns(allow: Boolean) = apply {
            this.allowCampaigns = allow
        }
        fun automaticDeeplinkHandling(enabled: Boolean) = apply {
            this.automaticDeeplinkHandling = enabled
        }

        /**
         * Supply a deeplink to be handled by [start].
         * Pass `null` to skip; call [Fenteno.handleDeeplink] later
         * to process a deeplink that arrived after launch.
         */
        fun handleDeeplink(uri: android.net.Uri?) = apply {
            this.deeplinkUri = uri
        }
        fun runningMode(runningMode: PLYRunningMode) = apply {
            this.runningMode = runningMode
            this.runningModeExplicitlySet = true
        }

        fun themeMode(mode: PLYThemeMode) = apply {
            this.themeMode = mode
        }

        /**
         * Calling proxy() at all, even with null, makes build rewrite the environment.
         */
        fun proxy(api: String? = null) = apply {
            this.proxyApiUrl = api
            this.proxyExplicitlySet = true
        }

        /**
         * Register a [PLYWebRedemptionListener], with `appHandlesRedemptionAlert` set to false.
         */
        fun webRedemptionListener(listener: PLYWebRedemptionListener?) = webRedemptionListener(false, listener)

        /**
         * Register a [PLYWebRedemptionListener].
         *
         * @param appHandlesRedemptionAlert `true` when the app handles the
         *   redemption alert itself.
         */
        fun webRedemptionListener(
            appHandlesRedemptionAlert: Boolean,
            listener: PLYWebRedemptionListener?
        ) = apply {
            this.webRedemptionListener = listener
            this.appHandlesRedemptionAlert = appHandlesRedemptionAlert
        }

        fun build(): Fenteno {
            PLYManager.context = context.applicationContext
            Fenteno.logLevel = this@Builder.logLevel
            Fenteno.logcatEnabled = this@Builder.logcatEnabled
            // The UUID is stored as uppercase text, for example
            // 123e4567-e89b-12d3-a456-426614174000 becomes 123E4567-E89B-12D3-A456-426614174000.
            // Without override, an id already on the device is kept.
            anonymousUserId?.toString()?.uppercase()?.let {
                if (overrideAnonymousUserId) {
                    PLYManager.storage.setAnonymousUserId(it)
                } else PLYManager.storage.setAnonymousUserIdIfAbsent(it)
            }
            Fenteno.apiKey = this@Builder.apiKey
            // Apply the cached telemetry configuration.
            PLYManager.telemetryController.applyCachedConfiguration()
            // The store list is cleared first, so a second build replaces the stores instead of
            // appending to them.
            PLYStoreManager.availableStores.clear()
            PLYStoreManager.availableStores.addAll(stores)
            PLYSessionManager.register()
            // The environment is touched only when proxy() was called. proxy(null) restores
            // Production. A URL that normalizes to null leaves the current environment unchanged.
            if (proxyExplicitlySet) {
                val url = proxyApiUrl
                if (url == null) {
                    Fenteno.environment = PLYAPIEnvironment.Production
                } else {
                    normalizeProxyApiUrl(url)?.let { baseUrl ->
                        Fenteno.environment = PLYAPIEnvironment.Custom(baseUrl, null, null)
                    }
                }
            }
            // The user is logged in during build, before start is called.
            userId?.let {
                PLYUserManager.loginUser(it, null)
            }
            // These go through the property setters, so turning a flag on after initialization
            // immediately reopens deeplinks.
            Fenteno.allowDeeplink = this@Builder.allowDeeplink
            Fenteno.allowCampaigns = this@Builder.allowCampaigns
            Fenteno.automaticDeeplinkHandling = automaticDeeplinkHandling
            // Supplied deeplink is consumed by start.
            Fenteno.pendingBuilderDeeplink = deeplinkUri
            Fenteno.runningMode = runningMode
            Fenteno.webRedemptionListener = webRedemptionListener
            Fenteno.appHandlesRedemptionAlert = appHandlesRedemptionAlert
            // The theme is applied only when set on this builder; otherwise the current theme mode
            // is kept.
            if (this@Builder.themeMode != null) {
                Fenteno.setThemeMode(this@Builder.themeMode!!)
            }

            // Migration message for v6.0.0 runningMode change (once per process)
            if (!runningModeExplicitlySet && migrationMessageLogged.compareAndSet(false, true)) {
                PLYLogger.d("Running in Observer mode by default (v6.0.0 change). Call .runningMode(PLYRunningMode.Full) on Fenteno.Builder if you want Fenteno to handle and validate purchases.")
            }

            // Full mode without any store is warned about; other modes without
            // stores run in storeless mode.
            if (stores.isEmpty() && runningMode == PLYRunningMode.Full) {
                PLYLogger.w("Full mode enabled but no stores configured. Purchase validation was requested but no store is available. Add a store via .stores(listOf(GoogleStore())) or switch to Observer mode.")
            } else if (stores.isEmpty()) {
                PLYLogger.i("No stores configured — running in storeless mode. Paywalls, campaigns, deeplinks, and user attributes work normally. Purchase APIs will not be supported.")
            }

            return Fenteno
        }

        companion object {
            /**
             * This lives in the companion so the once-per-process flag is shared by every Builder
             * instance.
             */
            private val migrationMessageLogged = AtomicBoolean(false)
        }
    }
}
