package io.fenteno.internal.contracts

import androidx.annotation.RestrictTo

/**
 * What the storage layer needs from the rest of the SDK. It asks for nothing yet, so [NoOp] is
 * the only implementation.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface StorageDependenciesPort {

    public companion object {
        /**
         * Default — used before the real implementation is wired.
         */
        public val NoOp: StorageDependenciesPort = object : StorageDependenciesPort {}
    }
}
