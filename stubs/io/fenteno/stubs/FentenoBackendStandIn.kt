/*
 * STAND-IN for the Fenteno backend, which can't be had here: a small HTTPS server on 127.0.0.1
 * that answers the SDK's calls from stubs/backend-data.json and what it recorded (see the class).
 */
package io.fenteno.stubs

import io.fenteno.network.PLYApiPaths
import io.fenteno.network.PLYApiPaths.Keys
import java.io.Closeable
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * STAND-IN for the Fenteno backend, which can't be had here (tests and the example only).
 *
 * A small HTTPS server on 127.0.0.1 (ephemeral port) answering every call of PLYApiRepository,
 * PLYPaywallRepository and PLYAnalyticsRepository, and the telemetry exporter's OTLP posts. Its
 * answers are computed from the data file (`stubs/backend-data.json`: the valid API key, the
 * configuration with its product catalogue, the presentations and flows, the redemption tokens)
 * and from what it recorded: events, purchases per user, receipts, transfers, used tokens.
 *
 * [start] makes the JVM trust the server's own CA (the default trust store and SSLContext), so
 * start it before the SDK builds its HTTP clients, then point the SDK at it with
 * `Fenteno.Builder.proxy(standIn.baseUrl)`.
 */
class FentenoBackendStandIn(private val dataFile: File = File(System.getProperty("user.dir"), "stubs/backend-data.json")) :
    Dispatcher(), Closeable {

    /** One OTLP export as received: the signal (traces, logs, metrics) and the raw JSON body. */
    data class OtlpPost(val signal: String, val body: String)

    private val server = MockWebServer()
    private lateinit var data: JsonObject
    private val json = Json { ignoreUnknownKeys = true }

    /** The base URL to give `Fenteno.Builder.proxy`, ending with "/". */
    lateinit var baseUrl: String
        private set

    /** Every request received, as "METHOD /path", in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** The headers of every request received, in the order of [requests]. */
    val requestHeaders: MutableList<okhttp3.Headers> = CopyOnWriteArrayList()

    /** The events and custom events received, each as the SDK sent it. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    val customEvents: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The OTLP exports received. */
    val otlpPosts: MutableList<OtlpPost> = CopyOnWriteArrayList()

    private class Purchase(
        val id: String, var user: String, val plan: JsonObject, val token: String, val store: String,
        val channel: String, val offerType: String, val purchasedAt: Long, val expiresAt: Long?,
    )

    private class Receipt(val id: String, val user: String, var status: String, val context: JsonElement? = null)

    private val purchases = mutableListOf<Purchase>()
    private val receipts = mutableMapOf<String, Receipt>()
    private val usedTokens = mutableSetOf<String>()
    private val transferred = mutableSetOf<String>()
    private var failures = 0

    /** Starts the server and makes this JVM trust it; the data file is read with the real URL. */
    fun start(): FentenoBackendStandIn {
        val leaf = HeldCertificate.Builder().commonName("127.0.0.1")
            .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").signedBy(root).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "https://127.0.0.1:${server.port}/"
        data = json.parseToJsonElement(dataFile.readText().replace("{stand_in_url}", baseUrl.trimEnd('/'))).jsonObject
        seedPurchases()
        return this
    }

    override fun close() = server.shutdown()

    /** The next [count] responses are 500s, whatever the request. */
    @Synchronized
    fun failNext(count: Int) { failures = count }

    /** Failures scripted per request ("METHOD /path"): how many are left, the status, the error code. */
    private val routeFailures = mutableMapOf<String, Triple<Int, Int, String>>()

    /** The next [count] requests [request] ("METHOD /path", as in [requests]) get [status] with the error [errorCode]. */
    @Synchronized
    fun failNext(request: String, count: Int, status: Int, errorCode: String) { routeFailures[request] = Triple(count, status, errorCode) }

    /**
     * The status a receipt that waits for no payment (store validation, redemption) takes at its
     * first poll: "completed" by default; a test sets "verifying" to keep it pending for good, or
     * "failed" to have it refused.
     */
    @Volatile
    var verifiedStatus: String = "completed"

    /** What `GET users/purchases` would answer for [user] (vendor or anonymous id). */
    @Synchronized
    fun purchasesOf(user: String): JsonObject = purchasesJson(user)

    /**
     * The web payment for the checkout [reference] is made, buying the plan [planId] of the
     * catalogue: the purchase is recorded and the receipt completes at its next poll.
     */
    @Synchronized
    fun completeWebCheckout(reference: String, planId: String) {
        val receipt = receipts.getValue(reference)
        record(receipt.user, plan(planId)!!, "web_${UUID.randomUUID()}", "web", "app2web", "none")
        receipt.status = "completed"
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments.joinToString("/")
        requests += "${request.method} /$path"
        requestHeaders += request.headers
        if (failures > 0) return error(500, "SERVER_ERROR", "failure requested by the test").also { failures-- }
        routeFailures["${request.method} /$path"]?.takeIf { it.first > 0 }?.let { (left, status, code) ->
            routeFailures["${request.method} /$path"] = Triple(left - 1, status, code)
            return error(status, code, "failure requested by the test")
        }
        if (path.startsWith("v1/")) {
            otlpPosts += OtlpPost(path.removePrefix("v1/"), request.body.readUtf8())
            return ok(buildJsonObject { })
        }
        if (path.startsWith("assets/")) {
            // Images that screens name; served to the image loader, which sends no API key.
            val asset = section("assets")[path.removePrefix("assets/")]?.string() ?: return error(404, "NOT_FOUND", "No asset /$path")
            return MockResponse().setHeader("Content-Type", "image/png").setBody(okio.Buffer().write(java.util.Base64.getDecoder().decode(asset)))
        }
        val segments = url.pathSegments
        val authorized = if (segments.firstOrNull() == "app") segments.getOrNull(1).equals(sha1(apiKey), ignoreCase = true)
        else request.getHeader("X-API-KEY") == apiKey
        if (!authorized) return error(401, "UNAUTHORIZED", "Invalid API key")
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { json.parseToJsonElement(it).jsonObject }
        return route(request, path, url, body) ?: error(404, "NOT_FOUND", "No route for /$path")
    }

    private fun route(request: RecordedRequest, path: String, url: HttpUrl, body: JsonObject?): MockResponse? {
        // The user is the logged-in one when the request names it, else the anonymous one.
        val anonymous = request.getHeader("X-USER-ANONYMOUS-ID")
        val user = request.getHeader("X-USER-VENDOR-ID")?.let { URLDecoder.decode(it, "UTF-8") } ?: anonymous
        fun match(template: String) = Regex(template.replace(Regex("\\{[^}]+}"), "([^/]+)")).matchEntire(path)?.groupValues?.drop(1)
        val get = request.method == "GET"
        match("app/{sha1}/events")?.let { return acknowledge(body, events) }
        match("app/{sha1}/custom_events")?.let { return acknowledge(body, customEvents) }
        match("app/{sha1}/presentations/for_placement/{placementId}")?.let { (_, id) ->
            return presentation(section("placements")[id]?.string()) { put("placement_id", id); put("placement_vendor_id", id) }
        }
        match("app/{sha1}/presentations/for_trigger/{eventName}")?.let { (_, name) -> return triggered(name, "event", "triggers", body) }
        match("app/{sha1}/presentations/for_trigger_custom/{eventName}")?.let { (_, name) -> return triggered(name, "custom_event", "custom_triggers", body) }
        match("app/{sha1}/flows/by_public_id/{flowId}/versions/{version}/from_step/{fromStepId}/action/{actionId}")?.let { (_, flow, _, step, action) ->
            return nextStep(flow, step, action, body)
        }
        if (get) match(PLYApiPaths.CONFIGURATION)?.let { return configuration() }
        if (get) match(PLYApiPaths.PRESENTATION)?.let { (id) -> return narrowed(id, url) }
        if (get) match(PLYApiPaths.FLOW_FIRST_STEP)?.let { (flow) -> return step(flow, section("flows")[flow]?.jsonObject?.string("first_step")) }
        if (get) match(PLYApiPaths.FLOW_NEXT_STEP)?.let { (flow, _, step) -> return nextStep(flow, step, url.queryParameter(PLYApiPaths.QUERY_ACTION_ID), null) }
        if (get) match(PLYApiPaths.PURCHASES)?.let { return user?.let { ok(purchasesJson(it)) } ?: noUser() }
        if (get) match(PLYApiPaths.USER_TRANSFER_STATUS)?.let { return ok(buildJsonObject { put(Keys.TRANSFERRED, user in transferred) }) }
        if (get) match(PLYApiPaths.RECEIPT)?.let { (id) -> return receiptStatus(id) }
        val verify = listOf(PLYApiPaths.VERIFY_GOOGLE, PLYApiPaths.RESTORE_GOOGLE, PLYApiPaths.SYNC_GOOGLE, PLYApiPaths.VERIFY_HUAWEI,
            PLYApiPaths.SYNC_HUAWEI, PLYApiPaths.VERIFY_AMAZON)
        if (path in verify) return verify(path.split("/")[1], body, user)
        if (path == PLYApiPaths.USER_TRANSFER) return transfer(anonymous, user)
        if (path == PLYApiPaths.REDEMPTIONS) return redeem(body?.string(Keys.REDEMPTION_TOKEN), user)
        match(PLYApiPaths.WEB_CHECKOUT)?.let { (provider) -> return webCheckout(provider, body, user) }
        return null
    }

    // --- events -----------------------------------------------------------------------------

    /** Keeps the well-formed events and acknowledges them; one without an id or a name is not taken. */
    private fun acknowledge(body: JsonObject?, into: MutableList<JsonObject>): MockResponse {
        val batch = body?.get(Keys.EVENTS)?.jsonArray.orEmpty().map { it.jsonObject }
        val (valid, invalid) = batch.partition { it.string(Keys.EVENT_ID) != null && it.string(Keys.EVENT_NAME) != null }
        into += valid
        return ok(buildJsonObject {
            put(Keys.UNACKNOWLEDGED_EVENTS_COUNT, invalid.size)
            put(Keys.UNACKNOWLEDGED_EVENTS, buildJsonArray {
                invalid.forEach { add(buildJsonObject { put(Keys.UNACKNOWLEDGED_EVENT_ID, it.string(Keys.EVENT_ID) ?: "") }) }
            })
        })
    }

    // --- configuration and presentations ---------------------------------------------------

    private fun configuration() = ok(buildJsonObject {
        put(Keys.CONFIGURATION, data.getValue("configuration"))
        put(Keys.PRODUCTS, data.getValue("products"))
    })

    private fun section(name: String): JsonObject = data[name]?.jsonObject ?: JsonObject(emptyMap())

    /** The presentation [id] of the data file with [extra] fields, or 404 when there is none. */
    private fun presentation(id: String?, extra: MutableMap<String, JsonElement>.() -> Unit = {}): MockResponse {
        val found = id?.let { section("presentations")[it]?.jsonObject } ?: return error(404, "PRESENTATION_NOT_FOUND", "No presentation")
        val fields = found.toMutableMap().apply { put("id", JsonPrimitive(id)); extra() }
        return ok(buildJsonObject { put(Keys.PRESENTATION, JsonObject(fields)) })
    }

    private fun MutableMap<String, JsonElement>.put(key: String, value: String?) { this[key] = JsonPrimitive(value) }

    /** An event trigger: answered only for a campaign the configuration declares for that event. */
    private fun triggered(name: String, type: String, table: String, body: JsonObject?): MockResponse {
        val campaigns = body?.get("campaigns")?.jsonArray.orEmpty().mapNotNull { it.jsonPrimitive.contentOrNull }
        val declared = data.getValue("configuration").jsonObject["triggers"]?.jsonArray.orEmpty().map { it.jsonObject }
            .filter { it.string("event") == name }.flatMap { it["campaigns"]?.jsonArray.orEmpty().map { c -> c.jsonPrimitive.content } }
        val campaign = campaigns.firstOrNull { it in declared } ?: return error(404, "CAMPAIGN_NOT_FOUND", "No campaign for $name")
        return presentation(section(table)[name]?.string()) {
            put("campaign_id", campaign); put("campaign_vendor_id", campaign)
            this["triggering_event"] = buildJsonObject { put("type", type); put("name", name) }
        }
    }

    /** A presentation by id; the product and plan queries keep only the plans they name. */
    private fun narrowed(id: String, url: HttpUrl): MockResponse {
        val productId = url.queryParameter(PLYApiPaths.QUERY_PRODUCT_ID)
        val planId = url.queryParameter(PLYApiPaths.QUERY_PLAN_ID)
        val vendorIds = data.getValue("products").jsonArray.map { it.jsonObject }
            .filter { productId == null || it.string("vendor_id") == productId || it.string("id") == productId }
            .flatMap { it["plans"]?.jsonArray.orEmpty().map { p -> p.jsonObject } }
            .filter { planId == null || it.string("vendor_id") == planId || it.string("id") == planId }
            .mapNotNull { it.string("vendor_id") }
        return presentation(id) {
            get("plans")?.let { plans -> this["plans"] = JsonArray(plans.jsonArray.filter { it.jsonObject.string("plan_vendor_id") in vendorIds }) }
        }
    }

    private fun step(flowId: String, stepId: String?): MockResponse {
        val flow = section("flows")[flowId]?.jsonObject ?: return error(404, "FLOW_NOT_FOUND", "No flow $flowId")
        val step = stepId?.let { flow["steps"]?.jsonObject?.get(it)?.jsonObject } ?: return error(404, "STEP_NOT_FOUND", "No step $stepId")
        return presentation(step.string("presentation")) {
            this["flow"] = buildJsonObject {
                put("id", flowId); put("vendor_id", flow.string("vendor_id")); put("step_id", stepId)
                put("version", flow.string("version")); step.string("custom_screen_id")?.let { put("custom_screen_id", it) }
            }
        }
    }

    /**
     * The step an action leads to. A conditional action names a user attribute: the step is
     * `then` when the request's custom attributes hold `equals` for it, else `else`.
     */
    private fun nextStep(flowId: String, fromStep: String, action: String?, body: JsonObject?): MockResponse {
        val target = section("flows")[flowId]?.jsonObject?.get("steps")?.jsonObject?.get(fromStep)?.jsonObject
            ?.get("actions")?.jsonObject?.get(action ?: "") ?: return error(404, "ACTION_NOT_FOUND", "No action $action")
        val stepId = (target as? JsonObject)?.let {
            val value = body?.get("custom_attributes")?.jsonObject?.get(it.string("attribute") ?: "")?.string()
            if (value == it.string("equals")) it.string("then") else it.string("else")
        } ?: target.string()
        return step(flowId, stepId)
    }

    // --- purchases ---------------------------------------------------------------------------

    private fun plans(): List<JsonObject> =
        data.getValue("products").jsonArray.flatMap { it.jsonObject["plans"]?.jsonArray.orEmpty().map { p -> p.jsonObject } }

    private fun plan(id: String): JsonObject? = plans().firstOrNull { it.string("id") == id || it.string("vendor_id") == id }

    /** Records a purchase of [plan]; a subscription lasts the plan's `subscription_days` of the data file. */
    private fun record(user: String, plan: JsonObject, token: String, store: String, channel: String, offer: String, at: Long = now()): Purchase {
        val days = section("subscription_days")[plan.string("id")]?.jsonPrimitive?.content?.toLong() ?: 30
        val subscription = plan.string("type") in setOf(null, "renewing_subscription", "non_renewing_subscription")
        val purchase = Purchase("pur_${UUID.randomUUID()}", user, plan, token, store, channel, offer, at,
            if (subscription) at + TimeUnit.DAYS.toMillis(days) else null)
        purchases += purchase
        return purchase
    }

    /** The purchases of the data file's `seed_purchases`, dated relative to now. */
    private fun seedPurchases() = data["seed_purchases"]?.jsonArray.orEmpty().map { it.jsonObject }.forEach {
        record(it.string("user")!!, plan(it.string("plan_id")!!)!!, "seed_${UUID.randomUUID()}", "google_play_store", "in_app", "none",
            now() - TimeUnit.DAYS.toMillis(it.string("purchased_days_ago")?.toLong() ?: 0))
    }

    /** Verifies a receipt against the catalogue and records the purchase for the user once. */
    private fun verify(store: String, body: JsonObject?, user: String?): MockResponse {
        user ?: return noUser()
        val receipt = body?.get("receipt")?.jsonObject ?: return error(400, "INVALID_RECEIPT", "No receipt")
        val productId = receipt.string("product_id")
        val basePlan = receipt.string("base_plan_id")
        val plan = plans().firstOrNull {
            it.string("store_product_id") == productId && (basePlan == null || it.string("base_plan_id") in setOf(null, basePlan))
        } ?: return error(400, "UNKNOWN_PRODUCT", "Product $productId is not in the catalogue")
        val token = receipt.string("purchase_token") ?: return error(400, "INVALID_RECEIPT", "No purchase token")
        val pricing = receipt["pricing_info"] as? JsonObject
        val offer = when {
            pricing?.string("free_trial_duration") != null -> "free_trial"
            pricing?.string("intro_amount") != null -> "intro_offer"
            receipt.string("store_offer_id") != null -> "promo_offer"
            else -> "none"
        }
        if (purchases.none { it.token == token }) {
            record(user, plan, token, mapOf("google" to "google_play_store", "huawei" to "huawei_app_gallery", "amazon" to "amazon_app_store")[store]!!, "in_app", offer)
        }
        return ok(receiptJson(newReceipt(user)))
    }

    private fun newReceipt(user: String, status: String = "verifying", context: JsonElement? = null) =
        Receipt("rct_${UUID.randomUUID()}", user, status, context).also { receipts[it.id] = it }

    /** A verification completes when it is first polled; a web checkout once its payment is made. */
    private fun receiptStatus(id: String): MockResponse {
        val receipt = receipts[id] ?: return error(404, "RECEIPT_NOT_FOUND", "No receipt $id")
        if (receipt.status == "verifying" && receipt.context == null) receipt.status = verifiedStatus
        return ok(receiptJson(receipt))
    }

    private fun receiptJson(receipt: Receipt) = buildJsonObject {
        put("receipt", buildJsonObject { put("id", receipt.id); put("validation_status", receipt.status) })
        if (receipt.status == "completed") put("purchases", purchasesJson(receipt.user))
    }

    private fun purchasesJson(user: String) = buildJsonObject {
        val mine = purchases.filter { it.user == user }
        val (subscriptions, others) = mine.partition { it.expiresAt != null }
        put("subscriptions", JsonArray(subscriptions.filter { it.expiresAt!! > now() }.map { subscriptionJson(it, "active") }))
        put("expired_subscriptions", JsonArray(subscriptions.filter { it.expiresAt!! <= now() }.map { subscriptionJson(it, "expired") }))
        put("non_consumables", JsonArray(others.filter { it.plan.string("type") == "non_consumable" }.map { p ->
            buildJsonObject { common(p) }
        }))
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.common(p: Purchase) {
        put("id", p.id); put("store_type", p.store); put("purchase_token", p.token); put("plan_id", p.plan.string("id"))
        put("plan_public_id", p.plan.string("public_id") ?: ""); put("plan_vendor_id", p.plan.string("vendor_id") ?: "")
        put("environment", "sandbox")
    }

    private fun subscriptionJson(p: Purchase, status: String) = buildJsonObject {
        common(p)
        put("purchased_at", date(p.purchasedAt)); put("original_purchased_at", date(p.purchasedAt))
        put("next_renewal_at", date(p.expiresAt!!)); put("offer_type", p.offerType); put("subscription_status", status)
        put("channel", p.channel); put("subscription_duration_in_days", TimeUnit.MILLISECONDS.toDays(p.expiresAt - p.purchasedAt).toInt())
    }

    // --- user transfer, redemption, web checkout ----------------------------------------------

    /** Moves the anonymous user's purchases to the logged-in user; needs both ids. */
    private fun transfer(anonymous: String?, user: String?): MockResponse {
        if (anonymous == null || user == null || user == anonymous) return error(400, "NOT_LOGGED_IN", "No logged-in user to transfer to")
        purchases.filter { it.user == anonymous }.forEach { it.user = user }
        transferred += user
        return MockResponse().setResponseCode(202)
    }

    /** A listed token becomes a web purchase once; a second use is expired, an unknown token invalid. */
    private fun redeem(token: String?, user: String?): MockResponse {
        user ?: return error(400, "CANNOT_REGISTER_USER", "No user to register the redemption for")
        val entry = token?.let { section("redemption_tokens")[it]?.jsonObject }
            ?: return error(404, "INVALID_REDEMPTION_TOKEN", "Unknown redemption token")
        if (!usedTokens.add(token)) return error(410, "EXPIRED_REDEMPTION_TOKEN", "This redemption token was already used")
        record(user, plan(entry.string("plan_id")!!)!!, "rdm_$token", "web", "web2app", "none")
        val context = buildJsonObject { (entry["purchase_context"] as? JsonObject)?.forEach { (k, v) -> put(k, v) }; put("replay", false) }
        return ok(buildJsonObject {
            put("receipt", buildJsonObject { put("id", newReceipt(user).id); put("validation_status", "verifying") })
            put("purchase_context", context)
        })
    }

    /** Opens a web-checkout receipt; its id is the client reference the payment page carries. */
    private fun webCheckout(provider: String, body: JsonObject?, user: String?): MockResponse {
        user ?: return noUser()
        if (provider !in setOf("stripe", "paddle")) return error(400, "UNSUPPORTED_PROVIDER", "Provider $provider is not tracked")
        return ok(receiptJson(newReceipt(user, context = body ?: JsonObject(emptyMap()))))
    }

    // --- helpers -------------------------------------------------------------------------------

    private val apiKey: String get() = data.getValue("api_key").jsonPrimitive.content

    private fun ok(body: JsonElement) = MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, errorCode: String, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject { put("error", buildJsonObject { put("code", errorCode); put("messages", buildJsonArray { add(JsonPrimitive(message)) }) }) }.toString())

    private fun noUser() = error(400, "NO_USER", "The request names no user")

    private fun JsonObject.string(key: String): String? = this[key]?.string()
    private fun JsonElement.string(): String? = (this as? JsonPrimitive)?.takeIf { this !is JsonNull }?.content

    private fun now() = System.currentTimeMillis()

    private fun date(millis: Long) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private companion object {
        /**
         * One CA for every stand-in of this JVM, trusted once: HTTP clients the SDK built for an
         * earlier stand-in (they live as long as the SDK's singletons) still trust the next one.
         */
        val root: HeldCertificate by lazy {
            HeldCertificate.Builder().certificateAuthority(0).commonName("Fenteno stand-in CA").build().also { trust(it) }
        }

        fun sha1(value: String) = MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Makes this JVM trust [root] besides the JDK's own authorities: as the default trust store
         * (what OkHttp's platform trust manager loads when a client is built) and as the default
         * SSLContext.
         */
        fun trust(root: HeldCertificate) {
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            File(System.getProperty("java.home"), "lib/security/cacerts").takeIf { it.exists() }?.inputStream()?.use { input ->
                val jdk = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(input, "changeit".toCharArray()) }
                jdk.aliases().toList().forEach { store.setCertificateEntry(it, jdk.getCertificate(it)) }
            }
            store.setCertificateEntry("fenteno-stand-in", root.certificate)
            val file = File.createTempFile("fenteno-stand-in", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            SSLContext.setDefault(
                HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).addPlatformTrustedCertificates().build().sslContext()
            )
        }
    }
}
