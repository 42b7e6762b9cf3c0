package io.fenteno.internal.contracts

import androidx.annotation.RestrictTo

/**
 * The app store the SDK sells through, as the network layer sees it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum class StoreKind {
    GOOGLE_PLAY,
    HUAWEI_APP_GALLERY,
    AMAZON_APP_STORE
}
