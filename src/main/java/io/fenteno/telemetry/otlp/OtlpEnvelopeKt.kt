/*
 * Constants written into envelopes as schemaUrl and scope name.
 */
@file:JvmName("OtlpEnvelopeKt")

package io.fenteno.telemetry.otlp

const val OTLP_SCHEMA_URL = "https://opentelemetry.io/schemas/1.42.0"

const val OTLP_SCOPE_NAME = "com.fenteno.sdk"
