/*
 * Handles login and logout of app users and the resulting subscription refresh. A login validates
 * the identifier, stores it and emits an event. When an anonymous user with subscriptions logs in,
 * it starts a server-side purchase transfer that is polled until it completes or times out. Both
 * login and logout clear the subscription cache and start a background fetch. A fetch started
 * after a login waits for any running transfer job before it runs.
 */
package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.telemetry.OperationTerminal
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PLYUserManager {
    /**
     * Holds the running transfer coroutine so that the subscription fetch can join it and close
     * can cancel it. It is set back to null when the transfer succeeds or times out.
     */
    internal var jobMigration : Job? = null
    /**
     * Holds only the latest subscription fetch, so each identity change cancels the previous fetch
     * before starting a new one.
     */
    private var fetchJob: Job? = null

    /**
     * The callback receives false synchronously when the id is rejected, the SDK is not
     * initialized, the id equals the stored one, or no transfer is needed. Only the transfer path
     * reports its result later on the main thread.
     */
    fun loginUser(userId: String?, callback: ((Boolean) -> Unit)?) {
        properUserIdValue(userId)?.let { userId ->
            if (PLYManager.isInitialized() && PLYManager.storage.vendorUserId != userId) {
                val vendorUserId = PLYManager.storage.vendorUserId
                PLYManager.storage.vendorUserId = userId
                PLYEventManager.newEvent(PLYEvent.UserLoggedIn(userId))
                // Migration only if user was anonymous before login
                if(vendorUserId == null
                    && (PLYUserSubscriptionsStorage.getActiveSubscriptions().isNotEmpty() || !PLYUserSubscriptionsStorage.allSubscriptionsRetrievedFromNetwork())) {
                    // A transfer also starts when there are no active subscriptions but network
                    // retrieval is incomplete, since purchases may still be unknown locally.
                    startUserTransfer(callback)
                } else {
                    callback?.invoke(false)
                }

                // This must run after startUserTransfer, so that the fetch coroutine sees the new
                // jobMigration and joins it.
                refreshSubscriptionsAfterIdentityChange(waitForMigration = true)
                return
            }
        }
        callback?.invoke(false)
    }

    /**
     * Logout current user.
     * @param clearUserAttributes If true, will clear all user attributes.
     */
    fun logoutUser(clearUserAttributes: Boolean = false) {
        // Logout does nothing for an anonymous user or before initialization.
        if (PLYManager.isInitialized() && !Fenteno.isAnonymous()) {
            PLYManager.storage.removeVendorUserId()

            PLYEventManager.newEvent(PLYEvent.UserLoggedOut(null))

            if(clearUserAttributes)
                PLYUserDataStorage.clearUserAttributesSync()

            fentenoScope.launch(Dispatchers.Default) {
                PLYManager.refreshUserData()
            }
            refreshSubscriptionsAfterIdentityChange(waitForMigration = false)
        }
    }

    /**
     * Clears the cache synchronously, so readers see no subscriptions from the previous identity
     * while the new fetch runs.
     */
    private fun refreshSubscriptionsAfterIdentityChange(waitForMigration: Boolean) {
        PLYUserSubscriptionsStorage.clear()
        fetchJob?.cancel()
        fetchJob = fentenoScope.launch(Dispatchers.Default) {
            if (!PLYManager.isConfigured()) return@launch
            if (waitForMigration) {
                jobMigration?.let {
                    if (it.isActive) {
                        PLYLogger.internalLog("Migration is running, waiting...")
                        // Joining also returns if the transfer is cancelled by close, so the fetch
                        // still runs.
                        it.join()
                        PLYLogger.internalLog("Migration finished.")
                    }
                }
            }

            PLYSessionManager.clearSubscriptionsStorage()
            PLYManager.fetchRemoteSubscriptions()
        }
    }

    /**
     * Matching is exact and case-sensitive. For example, "unknown" and "Unknown" are rejected but
     * "UNKNOWN" passes. Whitespace-only ids are caught by isNullOrBlank.
     */
    private fun properUserIdValue(userId: String?): String? {
        val excludedValues = listOf(
            "null",
            "none",
            "(null)",
            "\\x00",
            "",
            "undefined",
            "nil",
            "(nil)",
            "0",
            "-1",
            "dummy",
            "dummyUserID",
            "unknown",
            "Unknown"
        )
        return if (excludedValues.contains(userId) || userId.isNullOrBlank()) null else userId
    }

    internal fun startUserTransfer(callback: ((Boolean) -> Unit)?) {
        PLYLogger.i("User changed from from anonymous to registered (id: ${PLYManager.storage.vendorUserId}). Transferring its transactions.")

        val pollingFrequency = PLYManager.configuration.receiptStatusPollingFrequency
        // This counts polls, not seconds. With a frequency of 2 and a value of 10, there are at
        // most 10 status requests over about 20 seconds.
        var maxRetry = PLYManager.configuration.receiptValidationTimeout
        val handle = PLYManager.telemetryController.operationStart("fenteno.user.login")
        // Ensures that only the first of end or abandon reaches telemetry.
        var transferOperationEnded = false
        fun endTransferOperation(
            success: Boolean,
            errorMessage: String?,
            terminal: OperationTerminal? = null,
        ) {
            if (transferOperationEnded) return
            transferOperationEnded = true
            PLYManager.telemetryController.operationEnd(handle, success, errorMessage, terminal)
        }

        fun abandonTransferOperation() {
            if (transferOperationEnded) return
            transferOperationEnded = true
            PLYManager.telemetryController.operationAbandon(handle)
        }

        jobMigration = fentenoScope.launch {
            try {
                val initResponse = PLYManager.network { it.requestTransfer() }
                if (initResponse.isSuccessful) {
                    // Poll the transfer status until it is done or the timeout is reached
                    while (isActive && maxRetry > 0) {
                        // The delay comes before each status request, so the first check happens
                        // one full interval after the transfer starts.
                        delay(TimeUnit.SECONDS.toMillis(pollingFrequency.toLong()))
                        PLYLogger.i("Transfer status refreshed.")
                        val statusResponse = PLYManager.network { it.fetchTransferStatus() }
                        if (statusResponse.isSuccessful && statusResponse.body()?.transferred == true) {
                            PLYLogger.i("Transfer successful.")
                            withContext(Dispatchers.Main) {
                                callback?.invoke(true)
                            }
                            endTransferOperation(success = true, errorMessage = null)
                            cancel()
                            // Together with the decrement below, this leaves maxRetry at -1, so
                            // the timeout branch cannot fire after a success.
                            maxRetry = 0
                            jobMigration = null
                        } else {
                            val error = statusResponse.errorBody()?.string()
                            PLYLogger.e("Couldn't find the transfer status in server response $error")
                        }
                        maxRetry--
                    }

                    // This is reached only when every poll is used up without a successful
                    // transfer while the job is still active.
                    if (isActive && maxRetry == 0L) {
                        PLYLogger.e("Transfer validation timed out. If this occurs too frequently, contact Fenteno (help@support.example).")
                        withContext(Dispatchers.Main) {
                            callback?.invoke(false)
                        }
                        endTransferOperation(
                            success = false,
                            errorMessage = "transfer validation timed out",
                        )
                        cancel()
                        jobMigration = null
                    }
                } else {
                    // An absent error body is reported to telemetry as an empty message.
                    val startError = initResponse.errorBody()?.string().orEmpty()
                    PLYLogger.e("Couldn't start user purchases transfer $startError")
                    withContext(Dispatchers.Main) {
                        callback?.invoke(false)
                    }
                    endTransferOperation(
                        success = false,
                        errorMessage = startError,
                    )
                }
            } finally {
                // This only takes effect when the operation never ended, for example on
                // cancellation by close or an exception thrown from a network call.
                abandonTransferOperation()
            }
        }
    }

    fun close() {
        // Cancelling triggers the finally block of the transfer, which abandons its telemetry
        // operation, and the callback is not invoked.
        jobMigration?.cancel()
    }

}
