/*
 * Models an OTLP attribute value as a sealed union and turns it into its OTLP JSON form, a one-key
 * object whose key names the variant. Arrays and key-value lists serialize recursively through
 * their elements' own toJson.
 */
package io.fenteno.telemetry.otlp

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** OTLP AnyValue — discriminated union with one member per supported attribute type. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal sealed class AnyValue {
    data class StringValue(val value: String) : AnyValue()
    data class BoolValue(val value: Boolean) : AnyValue()
    data class IntValue(val value: Long) : AnyValue()
    data class DoubleValue(val value: Double) : AnyValue()
    data class ArrayValue(val values: List<AnyValue>) : AnyValue()
    data class KvlistValue(val values: List<KeyValue>) : AnyValue()

    /**
     * For example, IntValue(42) becomes {"intValue":"42"}, while DoubleValue(1.5) stays numeric as
     * {"doubleValue":1.5}.
     */
    fun toJson(): JsonObject = buildJsonObject {
        when (val v = this@AnyValue) {
            is StringValue -> put("stringValue", v.value)
            is BoolValue -> put("boolValue", v.value)
            is IntValue -> put("intValue", v.value.toString()) // OTLP JSON: int64 as string
            is DoubleValue -> put("doubleValue", v.value)
            is ArrayValue -> putJsonObject("arrayValue") {
                // Elements keep their list order, and each nested value is wrapped in its own
                // variant object.
                putJsonArray("values") { v.values.forEach { add(it.toJson()) } }
            }
            is KvlistValue -> putJsonObject("kvlistValue") {
                putJsonArray("values") { v.values.forEach { add(it.toJson()) } }
            }
        }
    }
}
