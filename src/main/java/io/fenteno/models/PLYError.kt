package io.fenteno.models

/**
 * Every error the SDK reports to the app. [message] can be replaced, to carry more detail.
 */
sealed class PLYError(override var message: String?) : Throwable(message) {

    /** The SDK is not started, or its running mode does not allow the call. */
    object Configuration : PLYError("The SDK is not configured for this call.")

    /** No store was given to the SDK. */
    object NoStoreConfigured : PLYError("No store is configured.")

    /** A restore found nothing to restore. */
    object NoProductsToRestore : PLYError("No products to restore.")

    /** The receipt was not validated in time. */
    object ReceiptValidationTimeOut : PLYError("The receipt validation timed out.")

    /** The store gave no receipt for the purchase. */
    object AbsentReceipt : PLYError("No receipt was found for the purchase.")

    /** The purchase waits for an action outside the app, such as a payment by cash. */
    object PurchasePending : PLYError("The purchase is pending.")

    /** The product or plan is unknown to the store or the catalogue. */
    object ProductNotFound : PLYError("The product was not found.")

    /** The user cancelled the payment. */
    object PaymentCancelled : PLYError("The payment was cancelled by the user.")

    /** The store's service could not be reached. */
    object CloudServiceNetworkConnectionFailed : PLYError("The store service could not be reached.")

    /** Anything else; [e] is the cause when there is one. */
    class Unknown(val e: Exception? = null) : PLYError(e?.message ?: "An unknown error occurred.")

    /** The backend refused the receipt. */
    class ValidationFailed : PLYError("The receipt validation failed.")

    /** A backend call failed with [statusCode] (null when no response came back). */
    class Network(val statusCode: Int?, message: String? = null) :
        PLYError(message ?: "A network error occurred${statusCode?.let { " ($it)" } ?: ""}.")

    /** The store app on the device is too old for the billing library. */
    class InvalidStoreVersion(message: String) : PLYError(message)
}
