package io.fenteno.storage.userSubscriptions

import io.fenteno.models.PLYSubscriptionData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The user's subscriptions as cached on the device (file `user_subscriptions_storage.json`):
 * active and expired ones, and whether the list came whole from the backend
 * ([allSubscriptionsRetrievedFromNetwork]; null in files written before the flag existed).
 * [expiredMayBeTruncated] is worked out when the file is read, never written.
 */
@Serializable
internal class PLYUserSubscriptions(
    @SerialName("expired_subscriptions")
    val expiredSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
    @SerialName("active_subscriptions")
    val activeSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
    @SerialName("all_subscriptions_retrieved_from_network")
    var allSubscriptionsRetrievedFromNetwork: Boolean? = null,
) {
    /** True when the expired history read from the file may be cut to its most recent entries. */
    @Transient
    var expiredMayBeTruncated: Boolean = false
}
