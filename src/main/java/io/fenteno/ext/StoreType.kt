package io.fenteno.ext

import io.fenteno.internal.contracts.StoreKind
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The store a purchase was made in, or that the SDK sells through. It picks the backend endpoint
 * a receipt is verified at, and the backend reports it on every subscription and non-consumable.
 */
@Serializable
enum class StoreType {
    @SerialName("google_play_store")
    GOOGLE_PLAY_STORE,

    @SerialName("huawei_app_gallery")
    HUAWEI_APP_GALLERY,

    @SerialName("amazon_app_store")
    AMAZON_APP_STORE,

    /** Bought on the user's other devices; reported on subscriptions, never sold through here. */
    @SerialName("apple_app_store")
    APPLE_APP_STORE,

    /** Bought through a web checkout and redeemed in the app. */
    @SerialName("web")
    WEB,
}

/**
 * The network layer's view of the store the SDK sells through; stores the app can't sell through
 * give null.
 */
internal fun StoreType?.toStoreKind(): StoreKind? = when (this) {
    StoreType.GOOGLE_PLAY_STORE -> StoreKind.GOOGLE_PLAY
    StoreType.HUAWEI_APP_GALLERY -> StoreKind.HUAWEI_APP_GALLERY
    StoreType.AMAZON_APP_STORE -> StoreKind.AMAZON_APP_STORE
    else -> null
}
