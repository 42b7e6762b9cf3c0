/*
 * Turns the session id, the caller's identity and the build environment into the attribute list
 * attached to each log, span or metric, omitting null or blank identity fields while always
 * including the build environment.
 */
package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.KeyValue

/**
 * Per-signal attributes layered onto logs/spans/metrics at creation time.
 * Blank identity values are skipped.
 */
internal object TelemetryPerSignalAttributes {
    fun of(
        sessionId: String?,
        identity: TelemetryIdentity,
        buildEnvironment: BuildEnvironment,
    ): List<KeyValue> = buildList {
        // Unlike the identity fields, the session id is only null-checked, so a blank session id
        // is still added.
        sessionId?.let { add(KeyValue("session.id", AnyValue.StringValue(it))) }
        identity.anonymousUserId?.takeIf { it.isNotBlank() }
            ?.let { add(KeyValue("fenteno.anonymous_user_id", AnyValue.StringValue(it))) }
        identity.vendorUserId?.takeIf { it.isNotBlank() }
            ?.let { add(KeyValue("fenteno.vendor_user_id", AnyValue.StringValue(it))) }
        identity.store?.takeIf { it.isNotBlank() }
            ?.let { add(KeyValue("fenteno.store", AnyValue.StringValue(it))) }
        identity.storeCountry?.takeIf { it.isNotBlank() }
            ?.let { add(KeyValue("fenteno.store_country", AnyValue.StringValue(it))) }
        // Added unconditionally as the last attribute.
        add(KeyValue("fenteno.build_environment", AnyValue.StringValue(buildEnvironment.name)))
    }
}
