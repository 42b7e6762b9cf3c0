package io.fenteno.ext

import io.fenteno.common.fentenoScope
import io.fenteno.common.mapJsonValue
import io.fenteno.managers.PLYManager
import io.fenteno.storage.userData.PLYUserAttribute
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userData.toAttributeValue
import java.util.AbstractMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The custom user attributes behind `Fenteno.setUserAttribute` and its siblings. Values are kept
 * as JSON in the user data, with their legal basis; an OPTIONAL attribute is refused while the
 * user refuses personalisation. Each write answers a [Deferred] that tells whether the value was
 * kept, and tells [Fenteno.userAttributeListener].
 */
internal object FentenoUserAttribute {

    /** The value of [key], or null. */
    fun get(key: String): Any? = PLYUserDataStorage.getUserAttribute(key)?.value?.toAttributeValue()

    /** Every attribute, by key. */
    val all: Map<String, Any?>
        get() = PLYUserDataStorage.getUserData().userAttributes.associate { it.key to it.value.toAttributeValue() }

    fun set(key: String, value: String, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, value, basis)

    fun set(key: String, value: Int, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, value, basis)

    fun set(key: String, value: Float, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, value, basis)

    fun set(key: String, value: Boolean, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, value, basis)

    fun set(key: String, value: java.util.Date, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, value, basis)

    fun set(key: String, value: java.time.Instant, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, value, basis)

    @JvmName("setStrings")
    fun set(key: String, values: Array<String>, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, values, basis)

    @JvmName("setInts")
    fun set(key: String, values: Array<Int>, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, values, basis)

    @JvmName("setFloats")
    fun set(key: String, values: Array<Float>, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, values, basis)

    @JvmName("setBooleans")
    fun set(key: String, values: Array<Boolean>, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> = store(key, values, basis)

    /**
     * Stores every entry of [map]; true only when all of them were kept. Entries whose value is of
     * an unsupported type are refused.
     */
    fun setMultiple(map: Map<String, Any>, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> =
        fentenoScope.async {
            map.map { (key, value) -> store(key, value, basis) }.map { it.await() }.all { it }
        }

    /** Adds [value] to the number stored under [key] (0 when absent). */
    fun increment(key: String, value: Int, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> =
        fentenoScope.async {
            PLYUserDataStorage.awaitLoaded()
            val current = PLYUserDataStorage.getUserAttribute(key)?.value
            val currentNumber = when {
                current == null -> 0L
                current is JsonPrimitive && !current.isString -> current.longOrNull
                else -> null
            }
            if (currentNumber == null) {
                PLYLogger.e("User attribute $key can't be incremented: it does not hold an integer.")
                false
            } else {
                val sum = currentNumber + value
                val stored: Any = if (sum in Int.MIN_VALUE..Int.MAX_VALUE) sum.toInt() else sum
                store(key, stored, basis).await()
            }
        }

    /** Subtracts [value] from the number stored under [key] (0 when absent). */
    fun decrement(key: String, value: Int, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> =
        increment(key, -value, basis)

    /** Removes [key]; true when it was stored. */
    fun clear(key: String): Deferred<Boolean> = fentenoScope.async {
        PLYUserDataStorage.awaitLoaded()
        val existed = PLYUserDataStorage.getUserAttribute(key) != null
        if (existed) {
            PLYUserDataStorage.removeUserAttribute(key)
            Fenteno.userAttributeListener?.onUserAttributeRemoved(key)
        }
        existed
    }

    /** Removes every attribute. */
    fun clearAll(): Deferred<Boolean> = fentenoScope.async {
        PLYUserDataStorage.awaitLoaded()
        val keys = PLYUserDataStorage.getUserData().userAttributes.map { it.key }
        PLYUserDataStorage.clearUserAttributesSync()
        keys.forEach { Fenteno.userAttributeListener?.onUserAttributeRemoved(it) }
        true
    }

    /**
     * Stores [value] under [key] unless privacy refuses it (an OPTIONAL attribute while
     * personalisation is refused) or the value can't be written as JSON.
     */
    private fun store(key: String, value: Any, basis: PLYDataProcessingLegalBasis): Deferred<Boolean> =
        fentenoScope.async {
            if (basis == PLYDataProcessingLegalBasis.OPTIONAL && PLYManager.privacyManager.disallowUserAttributes()) {
                PLYLogger.w("User attribute $key not set: personalization is disallowed by the data processing purposes.")
                return@async false
            }
            val json: JsonElement? = AbstractMap.SimpleEntry<String, Any?>(key, value).mapJsonValue()
            if (json == null) {
                PLYLogger.e("User attribute $key not set: its value type ${value::class.simpleName} is not supported.")
                return@async false
            }
            PLYUserDataStorage.awaitLoaded()
            PLYUserDataStorage.setUserAttribute(PLYUserAttribute(key, json, basis))
            Fenteno.userAttributeListener?.onUserAttributeSet(key, value)
            true
        }
}
