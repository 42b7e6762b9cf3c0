package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/** The coarse terminal outcome of a traced operation. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class OperationTerminal {
    /**
     * Keep new entries lowercase snake case to match the existing set.
     */
    success,
    already_purchased,
    item_not_owned,
    deferred,
    no_products_to_restore,
    purchase_failed,
    restoration_failed,
    store_error,
    consumed_error,
    superseded,
    cancelled,
}
