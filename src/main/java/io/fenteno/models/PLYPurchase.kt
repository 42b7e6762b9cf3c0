/*
 * Turns a purchase response into PLYSubscriptionData entries, each paired with a product and plan
 * taken from PLYProductsManager.allProducts. resolveOrStub finds the pair by planId, or builds an
 * unresolved plan and product from the response's identifiers, so every entry still gets one.
 * Active subscriptions come first, followed by non-consumables, and expired subscriptions are
 * converted by a separate function.
 */
package io.fenteno.models

import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYProductsManager

internal fun List<PLYProduct>.resolveOrStub(
    planId: String?,
    planPublicId: String,
    planVendorId: String,
): Pair<PLYProduct, PLYPlan> {
    // Only planId drives the lookup; the public and vendor ids are used just to build the stub
    // when the lookup returns null.
    return findProductAndPlan(this, planId) ?: run {
        // The stub product is built from the stub plan, so the returned pair stays consistent.
        PLYPlan.unresolvedWithIdentifier(planId, planPublicId, planVendorId).let {
            PLYProduct.unresolvedFor(it) to it
        }
    }
}

internal suspend fun PLYPurchaseResponse.toSubscriptionData(): List<PLYSubscriptionData> {
    val products = PLYProductsManager.allProducts(false)
    val subscriptionsData = mutableListOf<PLYSubscriptionData>()

    // Each subscription's own copy also gets the resolved or stubbed plan, so data.plan matches
    // the plan field.
    subscriptionsData.addAll(this.subscriptions.map { subscription ->
        val (product, plan) = products.resolveOrStub(
            subscription.planId,
            subscription.planPublicId,
            subscription.planVendorId
        )

        PLYSubscriptionData(
            data = subscription.copy(plan = plan),
            plan = plan,
            product = product
        )
    })

    subscriptionsData.addAll(this.nonConsumables.map { subscription ->
        val (product, plan) = products.resolveOrStub(
            subscription.planId,
            subscription.planPublicId,
            subscription.planVendorId
        )

        // Only the fields listed here carry over from the non-consumable into the PLYSubscription.
        PLYSubscriptionData(
            //It's not really a subscription here but we use the model
            data = PLYSubscription(
                id = subscription.id,
                storeType = subscription.storeType,
                purchaseToken = subscription.purchaseToken,
                planId = subscription.planId,
                planPublicId = subscription.planPublicId,
                planVendorId = subscription.planVendorId,
                environment = subscription.environment,
                contentId = subscription.contentId,
                plan = plan
            ),
            plan = plan,
            product = product
        )
    })

    return subscriptionsData
}

internal suspend fun PLYPurchaseResponse.toExpiredSubscriptionData(): List<PLYSubscriptionData> {
    val products = PLYProductsManager.allProducts(false)
    // A null list of expired subscriptions gives an empty result instead of failing.
    return (this.expiredSubscriptions ?: emptyList()).map { subscription ->
        val (product, plan) = products.resolveOrStub(
            subscription.planId,
            subscription.planPublicId,
            subscription.planVendorId
        )

        PLYSubscriptionData(
            data = subscription.copy(plan = plan),
            plan = plan,
            product = product
        )
    }
}
