package io.fenteno.billing.redemption

import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYWebRedemptionResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun deliverRedemptionResultOnMain(result: PLYWebRedemptionResult) {
  // Captured before the hop so the guard below can compare identities; with no listener nothing is
  // launched.
  val listener = Fenteno.webRedemptionListener ?: return
  fentenoScope.launch {
    // Last-moment rebind guard: if the app swapped the global during the main-thread hop, drop the
    // (now stale) result rather than deliver an old outcome to a newly-bound listener.
    if (Fenteno.webRedemptionListener !== listener) {
      PLYLogger.internalLog("[Redemption] the listener changed before delivery; dropping the outcome.")
      return@launch
    }
    // Fault isolation: a client exception must not propagate up and crash the app.
    try {
      listener.onRedemptionCompleted(result)
    } catch (e: CancellationException) {
      // Rethrown so coroutine cancellation still propagates instead of being logged as a listener
      // fault.
      throw e
    } catch (throwable: Throwable) {
      PLYLogger.internalLog("[Redemption] the redemption listener threw.", throwable, LogLevel.ERROR)
    }
  }
}
