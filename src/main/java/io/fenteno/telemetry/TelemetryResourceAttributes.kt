/*
 * Turns a fixed set of SDK, operating system, device and app facts into the attribute list of an
 * OTLP Resource. Callers fill the data class once and call toResource. That call always emits the
 * required entries in a fixed order and adds the optional ones only when present.
 */
package io.fenteno.telemetry

import androidx.annotation.RestrictTo
import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.KeyValue
import io.fenteno.telemetry.otlp.Resource

/**
 * Resource attributes describing the SDK, device and app for OTLP export.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class TelemetryResourceAttributes(
    val sdkVersion: String,
    val osVersion: String,
    val deviceManufacturer: String,
    val deviceModelIdentifier: String,
    val deviceId: String,
    val bridgeVersion: String?,
    val runningMode: String,
    val appTechnology: String,
    val appBundleId: String,
    val appVersion: String,
    val appName: String,
    val buildEnvironment: BuildEnvironment,
    val deviceType: String? = null,
    val language: String? = null,
    val sdkApiKey: String? = null,
) {
    /**
     * Builds a new list on each call, with service.name, os.type and os.name as constants and the
     * rest taken from fields. A fully populated instance yields 19 entries in insertion order, and
     * one with every optional field null or blank yields 15.
     */
    internal fun toResource(): Resource = Resource(
        attributes = buildList {
            add(KeyValue("service.name", AnyValue.StringValue("fenteno-android-sdk")))
            add(KeyValue("service.version", AnyValue.StringValue(sdkVersion)))
            add(KeyValue("os.type", AnyValue.StringValue("linux")))
            add(KeyValue("os.name", AnyValue.StringValue("Android")))
            add(KeyValue("os.version", AnyValue.StringValue(osVersion)))
            add(KeyValue("device.manufacturer", AnyValue.StringValue(deviceManufacturer)))
            add(KeyValue("device.model.identifier", AnyValue.StringValue(deviceModelIdentifier)))
            add(KeyValue("device.id", AnyValue.StringValue(deviceId)))
            // bridgeVersion is skipped only when null, so an empty string is still sent, unlike
            // the blank checks below.
            bridgeVersion?.let { add(KeyValue("fenteno.sdk.bridge_version", AnyValue.StringValue(it))) }
            add(KeyValue("fenteno.running_mode", AnyValue.StringValue(runningMode)))
            add(KeyValue("fenteno.app_technology", AnyValue.StringValue(appTechnology)))
            add(KeyValue("fenteno.app.bundle_id", AnyValue.StringValue(appBundleId)))
            add(KeyValue("fenteno.app.version", AnyValue.StringValue(appVersion)))
            add(KeyValue("fenteno.app.name", AnyValue.StringValue(appName)))
            // Null, empty or whitespace-only device type and language are left out rather than
            // sent as empty values.
            deviceType?.takeIf { it.isNotBlank() }?.let {
                add(KeyValue("device.type", AnyValue.StringValue(it)))
            }
            language?.takeIf { it.isNotBlank() }?.let {
                add(KeyValue("fenteno.language", AnyValue.StringValue(it)))
            }
            // Both entries export names, so renaming a BuildEnvironment constant, or what
            // telemetryContext returns, changes the exported string.
            add(KeyValue("fenteno.build_environment", AnyValue.StringValue(buildEnvironment.name)))
            add(KeyValue("fenteno.telemetry_context", AnyValue.StringValue(buildEnvironment.telemetryContext().name)))
            // Added last, and only when the key is non-blank.
            sdkApiKey?.takeIf { it.isNotBlank() }?.let {
                add(KeyValue("fenteno.api_key", AnyValue.StringValue(it)))
            }
        },
    )
}
