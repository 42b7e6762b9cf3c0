package io.fenteno.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import io.fenteno.billing.redemption.RedemptionManager
import io.fenteno.billing.redemption.deliverRedemptionResultOnMain
import io.fenteno.billing.refreshEntitlementsFromReceipt
import io.fenteno.billing.web_checkout.WebCheckoutManager
import io.fenteno.common.fentenoScope
import io.fenteno.common.getDeviceType
import io.fenteno.common.toPLYError
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.StoreType
import io.fenteno.internal.contracts.NetworkConfigurationPort
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.contracts.StorageDependenciesPort
import io.fenteno.internal.contracts.StoreKind
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseContext
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.AnalyticsInterceptor
import io.fenteno.network.DebugInterceptor
import io.fenteno.network.FentenoHttpClient
import io.fenteno.network.NetworkInterceptor
import io.fenteno.network.PLYApiRepository
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.PLYNetworkManager
import io.fenteno.network.PLYPaywallRepository
import io.fenteno.network.PaywallService
import io.fenteno.ext.State
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.telemetry.TelemetryController
import io.fenteno.telemetry.TelemetryDebugPreferences
import io.fenteno.telemetry.TelemetryIdentity
import io.fenteno.telemetry.TelemetryResourceAttributes
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import retrofit2.Response

/**
 * The SDK's core: it holds the application context, the storage, the privacy manager, the
 * telemetry controller and the network services, fetches the configuration and product catalogue
 * on start, and closes what it started.
 */
@SuppressLint("StaticFieldLeak")
internal object PLYManager {

    /**
     * Within this many seconds of the last subscriptions call, a new one isn't started up front
     * (the call that just ended already answered it).
     */
    private const val SUBSCRIPTIONS_RECENT_CALL_SECONDS = 60L

    /** The application context, set by `Fenteno.Builder`; also handed to the ports. */
    @Volatile
    var context: Context? = null
        set(value) {
            field = value
            if (value != null) PortHolder.context = value
        }

    /** The application context, or null before `Fenteno.Builder` ran. */
    val safeContext: Context?
        get() = context

    /** The application context, for the callers that cannot work without it. */
    fun requireContext(): Context =
        checkNotNull(context) { "Fenteno has no context: build it with Fenteno.Builder(context) first." }

    /** True once the SDK was given a context by `Fenteno.Builder`. */
    fun isInitialized(): Boolean = context != null

    @Volatile
    private var configured = false

    /** True once `configure` fetched the configuration and catalogue, until [close]. */
    fun isConfigured(): Boolean = configured

    /** The configuration fetched by the last `configure`; the defaults until then. */
    @Volatile
    var configuration: PLYConfiguration = PLYConfiguration()

    /** The product catalogue, completed with the store's details by PLYProductsManager. */
    @Volatile
    var products: List<PLYProduct> = emptyList()

    /** The locale of the screens, from `Fenteno.language` or the device until a screen sets it. */
    @Volatile
    var language: Locale = Locale.getDefault()
        private set

    fun setLocale(locale: Locale) {
        language = locale
    }

    @Volatile
    private var sharedStorage: PLYStorage? = null

    /**
     * The SDK's shared preferences. Kept once a context exists; before that each read gets a
     * storage that only answers defaults.
     */
    val storage: PLYStorage
        get() = sharedStorage ?: synchronized(this) {
            sharedStorage ?: PLYStorage(context).also { if (context != null) sharedStorage = it }
        }

    @Volatile
    private var privacy: PLYPrivacyManager? = null

    /**
     * The privacy manager, its refused purposes loaded from its preferences. Kept once a context
     * exists.
     */
    val privacyManager: PLYPrivacyManager
        get() = privacy ?: synchronized(this) {
            privacy ?: PLYPrivacyManager(PLYUserDataStorage).also {
                if (context != null) {
                    it.load()
                    privacy = it
                }
            }
        }

    /** The telemetry of the SDK: operation spans, HTTP spans, logs, crash and ANR reports. */
    val telemetryController: TelemetryController by lazy {
        TelemetryController(
            contextProvider = telemetrySafeContext,
            httpClient = FentenoHttpClient.client(),
            resourceAttributesProvider = ::telemetryResourceAttributes,
            sessionIdProvider = { PLYSessionManager.sessionId.orEmpty() },
            identityProvider = ::telemetryIdentity,
            clientToggleStateProvider = { TelemetryDebugPreferences.clientToggleState(safeContext) },
            debugModeEnabledProvider = { PLYSessionManager.debugModeEnabled },
            sensitiveValuesProvider = { listOfNotNull(Fenteno.apiKey, storage.vendorUserId) },
            isAnrAlreadyReported = { storage.hasReportedAnrRecord(it) },
            markAnrReported = { storage.markAnrRecordReported(it) },
        )
    }

    // ---- Network ---------------------------------------------------------------------------

    /** The debug tools' interceptors. */
    val debugInterceptor: DebugInterceptor = DebugInterceptor()

    /** Adds the common headers and the HTTP span to every request of the SDK. */
    val networkInterceptor: NetworkInterceptor by lazy { NetworkInterceptor(safeContext, storage) }

    /** Adds the device and integration headers to the analytics and image requests. */
    val analyticsInterceptor: AnalyticsInterceptor by lazy { AnalyticsInterceptor(storage) }

    private val paywallService: PaywallService by lazy {
        PaywallService(
            networkInterceptor,
            debugInterceptor.floconInterceptor(),
            debugInterceptor.chuckerInterceptor(requireContext()),
            PLYJsonProvider.json,
        )
    }

    /** The backend calls other than the targeted presentations. */
    val apiService: PLYApiRepository by lazy { PLYApiRepository(paywallService) }

    /** The targeted presentation calls (placements, triggers, flow steps). */
    val paywallRepository: PLYPaywallRepository by lazy { PLYPaywallRepository(paywallService) }

    /** What the network interceptor sends about the SDK's state with every request. */
    val networkContext: NetworkContext = NetworkContext()

    /**
     * The SDK's state as the request headers carry it. The presentation layer sets the two
     * `var`s when interceptors or a default dismiss handler are (un)registered.
     */
    internal class NetworkContext {
        /** The store the SDK sells through, when one is connected. */
        val storeKind: StoreKind?
            get() = when (PLYStoreManager.getStoreType()) {
                StoreType.GOOGLE_PLAY_STORE -> StoreKind.GOOGLE_PLAY
                StoreType.HUAWEI_APP_GALLERY -> StoreKind.HUAWEI_APP_GALLERY
                StoreType.AMAZON_APP_STORE -> StoreKind.AMAZON_APP_STORE
                else -> null
            }

        /** The name of the connected store. */
        val storeName: String?
            get() = PLYStoreManager.getStoreType()?.name

        /** The current app session. */
        val sessionId: String?
            get() = PLYSessionManager.sessionId

        /** The language the screens are asked in. */
        val language: Locale
            get() = PLYManager.language

        /** The refused data processing purposes. */
        val privacyGates: PLYPrivacyManager
            get() = privacyManager

        /** Names of the presentation actions the app intercepts. */
        @Volatile
        var interceptedActionNames: Set<String> = emptySet()

        /** True while the app set a default dismiss handler. */
        @Volatile
        var hasDefaultCallbackDismissHandler: Boolean = false
    }

    /**
     * Runs one backend call with the API repository, turning a thrown failure into an error
     * response (see [networkCall]) and recording the call's duration.
     */
    suspend fun <T> network(block: suspend CoroutineScope.(PLYApiRepository) -> Response<T>): Response<T> =
        coroutineScope {
            val api = apiService
            networkCall({ block(api) }) { durationMs ->
                if (PLYNetworkManager.recordHttpCall) PLYNetworkManager.record("total_request_duration_ms", durationMs)
            }
        }

    /**
     * Rebuilds the network clients on the current `Fenteno.environment`, after it changed.
     */
    fun resetNetwork() {
        PLYLogger.d("API environment changed to ${Fenteno.environment.baseUrl}, resetting the network clients.")
        paywallService.reset()
        PLYEventManager.reset()
    }

    // ---- Start -----------------------------------------------------------------------------

    /**
     * Hands the SDK's implementations to the ports the other parts read: logging, log settings,
     * the API key, the context and the storage dependencies.
     */
    fun wirePortHolder() {
        PortHolder.loggerPort = PLYManagerLoggerPortAdapter
        PortHolder.diagnosticsHostPort = PLYManagerDiagnosticsHostAdapter
        PortHolder.networkConfiguration = object : NetworkConfigurationPort {
            override val apiKey: String?
                get() = Fenteno.apiKey
        }
        context?.let { PortHolder.context = it }
        PortHolder.storageDependencies = StorageDependenciesPort.NoOp
    }

    private val prepareLock = Mutex()

    @Volatile
    private var prepared = false

    /**
     * The local part of the start, once per process: ports, privacy purposes, storage hooks,
     * telemetry, and the stored user data, content ids and subscriptions. The JSON files are
     * migrated from the legacy folder by JsonFileStorage before their first read.
     */
    private suspend fun prepare() {
        if (prepared) return
        prepareLock.withLock {
            if (prepared) return
            wirePortHolder()
            language = Fenteno.language ?: Locale.getDefault()
            privacyManager.load()
            StorageComponents.sharedStorageProvider = { storage }
            StorageComponents.sessionStorageProvider = { PLYSessionManager }
            StorageComponents.subscriptionsReshaper = { subscriptions -> PLYProductsManager.fetchPlansAndProducts(subscriptions) }
            telemetryController.attach()
            recordClientVersion()
            PLYUserDataStorage.load()
            PLYContentIdManager.load()
            loadStoredUserSubscriptions()
            prepared = true
        }
    }

    /** Keeps the app's version code, and logs when the app was updated since the last launch. */
    private fun recordClientVersion() {
        val context = context ?: return
        val versionCode = runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        }.getOrNull() ?: return
        val previous = storage.getClientVersionCode()
        if (previous != versionCode) {
            if (previous != 0L) PLYLogger.d("App updated from version code $previous to $versionCode")
            storage.setClientVersionCode(versionCode)
        }
    }

    /**
     * Prepares the SDK (once) and fetches the configuration and product catalogue. Throws the
     * [PLYError] of a failed fetch. Also called to restart the SDK when products are missing, and
     * with [force] (bypassing the HTTP cache) when a screen names plans the catalogue lacks.
     */
    suspend fun init(force: Boolean = false) {
        prepare()
        val response = network { it.getConfiguration(force) }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            val message = response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: response.message()
            throw PLYError.Network(response.code(), "Unable to fetch the configuration: $message")
        }
        applyConfiguration(body.configuration)
        products = body.products
    }

    /** Applies a fetched configuration: tracked events, time drift and telemetry. */
    private fun applyConfiguration(newConfiguration: PLYConfiguration) {
        configuration = newConfiguration
        storage.saveTrackedEvents(newConfiguration.trackedEvents)
        storage.saveTrackedCustomEvents(newConfiguration.trackedCustomEvents)
        telemetryController.applyBackendConfiguration(
            newConfiguration.telemetry,
            newConfiguration.fonts.map { it.name },
        )
    }

    /**
     * Starts the SDK: prepares it, fetches the configuration and catalogue, then connects the
     * store and loads the products, purchases and subscriptions in the background. [cb] gets null
     * on success, or the error, on the main thread.
     */
    suspend fun configure(cb: ((PLYError?) -> Unit)? = null) {
        val startedAt = System.currentTimeMillis()
        val handle = telemetryController.operationStart("fenteno.sdk.start")
        val error: PLYError? = try {
            init()
            null
        } catch (cancellation: CancellationException) {
            telemetryController.operationAbandon(handle)
            throw cancellation
        } catch (throwable: Throwable) {
            throwable.toPLYError()
        }
        configured = error == null
        telemetryController.operationEnd(handle, success = error == null, errorDescription = error?.message)
        if (error == null) {
            PLYSessionManager.sdkStarted = true
            PLYLogger.i("Fenteno SDK started")
            fentenoScope.launch { startStore() }
        } else {
            PLYLogger.e("Fenteno could not start: ${error.message}", error)
        }
        PLYEventManager.newEvent(
            PLYEvent.AppStarted(
                isSdkStarted = error == null,
                sdkStartError = error?.message,
                sdkStartDurationInMs = System.currentTimeMillis() - startedAt,
            )
        )
        withContext(Dispatchers.Main) { cb?.invoke(error) }
    }

    /**
     * After a successful start: the install event, the store connection, the products with their
     * store details, and the user's subscriptions.
     */
    private suspend fun startStore() {
        if (PLYSessionManager.isFirstLaunch) PLYEventManager.newEvent(PLYEvent.AppInstalled())
        try {
            PLYStoreManager.checkAvailabilityOfInAppPurchase(safeContext)
            PLYSessionManager.storeCountryCode ?: PLYSessionManager.fetchEligibility()
            PLYProductsManager.fetchProducts()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            PLYLogger.e("Unable to set up the store", throwable)
        }
        if (!PLYStoreManager.hasStore()) fetchUserSubscriptionsIfNeededInBackground()
    }

    // ---- Purchases -------------------------------------------------------------------------

    /** Purchases [plan] (with [offer]) through the store, with the product that holds the plan. */
    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?) {
        val product = products.firstOrNull { product ->
            product.plans.any { it === plan || it.vendorId == plan.vendorId }
        }
        if (product == null) {
            PLYLogger.e("Purchase failed: no product holds the plan ${plan.vendorId}.")
            PLYStoreManager.updateState(State.PurchaseFailed.apply { error = PLYError.ProductNotFound })
            return
        }
        PLYStoreManager.purchase(activity, plan, product, offer)
    }

    fun restorePurchases(isSilent: Boolean) {
        PLYStoreManager.restorePurchases(isSilent)
    }

    /** Synchronizes the device's purchases; the result goes to the synchronize handlers. */
    fun synchronizePurchases() {
        PLYStoreManager.synchronizePurchases(false) { error ->
            if (error != null) PLYLogger.e("Synchronization failed: ${error.message}", error)
        }
    }

    // ---- Subscriptions ---------------------------------------------------------------------

    /**
     * The user's active subscriptions, refreshed from the backend when [invalidateCache] is set,
     * when they were never fetched or when the cache expired. [pending] is a request already
     * started for them, used when it was made for the same user.
     */
    suspend fun getActiveSubscriptions(
        invalidateCache: Boolean,
        pending: PendingSubscriptionsRequest? = null,
    ): List<PLYSubscriptionData> {
        refreshSubscriptions(invalidateCache, pending)
        return PLYUserSubscriptionsStorage.getActiveSubscriptions()
    }

    /**
     * The user's expired subscriptions; also refreshed when the stored history may have been cut.
     */
    suspend fun getExpiredSubscriptions(invalidateCache: Boolean): List<PLYSubscriptionData> {
        refreshSubscriptions(invalidateCache || PLYUserSubscriptionsStorage.expiredSubscriptionsMayBeTruncated(), null)
        return PLYUserSubscriptionsStorage.getExpiredSubscriptions()
    }

    private suspend fun refreshSubscriptions(invalidateCache: Boolean, pending: PendingSubscriptionsRequest?) {
        val mustFetch = invalidateCache ||
            !PLYUserSubscriptionsStorage.allSubscriptionsRetrievedFromNetwork() ||
            subscriptionsCacheExpired()
        if (!mustFetch) {
            pending?.abandon()
            return
        }
        val usable = pending?.takeIf { it.userId == storage.vendorUserId }
        if (pending != null && usable == null) pending.abandon()
        val response = if (usable != null) {
            try {
                usable.response.await()
            } catch (cancellation: CancellationException) {
                usable.abandon()
                throw cancellation
            }
        } else {
            io.fenteno.managers.startSubscriptionsRequest()
        }
        usable?.let { telemetryController.operationEnd(it.span, success = response.isSuccessful) }
        applySubscriptionsResponse(response)
    }

    /**
     * Starts the subscriptions call right away, tied to [scope], for a caller that will need its
     * answer a bit later.
     */
    fun startSubscriptionsRequest(scope: CoroutineScope): PendingSubscriptionsRequest {
        val span = telemetryController.operationStart("fenteno.user_subscriptions", pushOnStack = false)
        return PendingSubscriptionsRequest(
            userId = storage.vendorUserId,
            response = scope.async { io.fenteno.managers.startSubscriptionsRequest() },
            span = span,
        )
    }

    /** True when the subscriptions were fetched less than a minute ago. */
    fun subscriptionCalledRecently(): Boolean {
        val lastCall = storage.lastCallSubscription?.let { DateUtils.toEpoch(it) } ?: return false
        return System.currentTimeMillis() - lastCall < TimeUnit.SECONDS.toMillis(SUBSCRIPTIONS_RECENT_CALL_SECONDS)
    }

    /** True when the subscriptions were never fetched or are older than the configured TTL. */
    fun subscriptionsCacheExpired(): Boolean {
        val lastCall = storage.lastCallSubscription?.let { DateUtils.toEpoch(it) } ?: return true
        return System.currentTimeMillis() - lastCall >= TimeUnit.SECONDS.toMillis(configuration.userSubscriptionsCacheTTL)
    }

    /** Fetches the user's subscriptions from the backend and stores them. */
    suspend fun fetchRemoteSubscriptions() {
        applySubscriptionsResponse(fetchRemoteSubscriptionsResponse())
    }

    /** Refetches what depends on the user after the user changed: the subscriptions. */
    suspend fun refreshUserData() {
        fetchRemoteSubscriptions()
    }

    private suspend fun applySubscriptionsResponse(response: Response<PLYPurchaseResponse>) {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            val message = response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: response.message()
            throw PLYError.Network(response.code(), "Unable to fetch the user subscriptions: $message")
        }
        val active = body.toSubscriptionData()
        if (body.expiredSubscriptions == null) {
            PLYUserSubscriptionsStorage.setActiveSubscriptions(active)
        } else {
            PLYUserSubscriptionsStorage.setSubscriptions(active, body.toExpiredSubscriptionData())
        }
    }

    // ---- Web redemption and checkout -------------------------------------------------------

    @Volatile
    private var redemption: RedemptionManager? = null

    /**
     * Drives web redemptions. When one settles, the deeplinks and campaign events held during it
     * are released.
     */
    val redemptionManager: RedemptionManager
        get() = redemption ?: synchronized(this) {
            redemption ?: RedemptionManager().also { manager ->
                manager.addOnSettledListener {
                    PLYDeeplinkManager.openDeepLinks()
                    fentenoScope.launch { PLYCampaignManager.drainDeferredEvents() }
                }
                redemption = manager
            }
        }

    @Volatile
    private var webCheckout: WebCheckoutManager? = null

    /** Drives the web checkouts opened from screens. */
    val webCheckoutManager: WebCheckoutManager
        get() = webCheckout ?: synchronized(this) {
            webCheckout ?: WebCheckoutManager(apiService).also { webCheckout = it }
        }

    /** Tells the app's web redemption listener how a redemption ended. */
    fun onRedemptionCompleted(result: PLYWebRedemptionResult) {
        deliverRedemptionResultOnMain(result)
    }

    /** Refreshes the user's entitlements from a validated purchase (or from the backend). */
    suspend fun refreshEntitlementsAfterPurchase(scope: CoroutineScope, purchases: PLYPurchaseResponse?) {
        scope.refreshEntitlementsFromReceipt(purchases)
    }

    /** The purchase context of the last web redemption. */
    @Volatile
    var webRedemptionContext: PLYPurchaseContext? = null
        private set

    /**
     * Keeps the purchase context the backend returned with a web redemption, so the redemption's
     * events and result can tell which screen led to the web purchase.
     */
    suspend fun saveWebRedemptionContextSuspending(context: JsonElement?): PLYPurchaseContext? {
        if (context == null) return null
        return PLYPurchaseContext(context).also { webRedemptionContext = it }
    }

    // ---- Close -----------------------------------------------------------------------------

    /** Stops what the SDK started; `Fenteno.start` is needed again afterwards. */
    fun close() {
        configured = false
        PLYSessionManager.sdkStarted = false
        PLYUserManager.close()
        PLYStoreManager.close()
        synchronized(this) {
            redemption?.close()
            redemption = null
            webCheckout?.cancelProcess()
            webCheckout = null
        }
        PLYUserSubscriptionsStorage.close()
        telemetryController.teardown()
    }

    // ---- Telemetry providers ---------------------------------------------------------------

    private fun telemetryResourceAttributes(): TelemetryResourceAttributes {
        val appInfo = telemetryController.appInfo
        return TelemetryResourceAttributes(
            sdkVersion = Fenteno.sdkVersion,
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            deviceManufacturer = Build.MANUFACTURER.orEmpty(),
            deviceModelIdentifier = Build.MODEL.orEmpty(),
            deviceId = storage.getDeviceId(),
            bridgeVersion = Fenteno.sdkBridgeVersion,
            runningMode = Fenteno.runningMode.name,
            appTechnology = Fenteno.appTechnology.name,
            appBundleId = appInfo.bundleId,
            appVersion = appInfo.version,
            appName = appInfo.name,
            buildEnvironment = telemetryController.buildEnvironment,
            deviceType = safeContext?.getDeviceType(),
            language = language.toLanguageTag(),
            sdkApiKey = Fenteno.apiKey,
        )
    }

    private fun telemetryIdentity(): TelemetryIdentity = TelemetryIdentity(
        anonymousUserId = storage.getAnonymousUserId(),
        vendorUserId = if (privacyManager.disallowIdentification()) null else storage.vendorUserId,
        store = PLYStoreManager.getStoreType()?.name,
        storeCountry = PLYSessionManager.storeCountryCode,
    )
}
