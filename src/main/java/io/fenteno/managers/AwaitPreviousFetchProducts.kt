package io.fenteno.managers

import io.fenteno.ext.PLYLogger

/**
 * Waits for any in-flight [PLYProductsManager.fetchProductsJob] to settle, ignoring failures.
 */
internal suspend fun awaitPreviousFetchProducts() {
    PLYLogger.d("Waiting for previous fetchProductsJob to complete")
    // Does nothing when no job is set; join does not rethrow the job's failure.
    PLYProductsManager.fetchProductsJob?.join()
}
