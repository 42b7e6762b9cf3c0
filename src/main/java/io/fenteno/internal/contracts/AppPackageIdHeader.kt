package io.fenteno.internal.contracts

import androidx.annotation.RestrictTo

/**
 * Header name for the app-package identifier, mapped from the active store.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun StoreKind?.appPackageIdHeaderName(): String = when (this) {
    // A null store is treated as Google Play, so a header name is always returned.
    StoreKind.GOOGLE_PLAY, null -> "X-ANDROID-APP-PACKAGE-ID"
    StoreKind.HUAWEI_APP_GALLERY -> "X-HUAWEI-APP-PACKAGE-ID"
    StoreKind.AMAZON_APP_STORE -> "X-AMAZON-APP-PACKAGE-ID"
}
