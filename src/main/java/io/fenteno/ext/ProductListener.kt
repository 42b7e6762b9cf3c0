package io.fenteno.ext

import io.fenteno.models.PLYProduct

/**
 * Callback of [Fenteno.product] for Java callers; the product is null when none has the vendor id.
 */
interface ProductListener {
    fun onSuccess(product: PLYProduct?)
    fun onFailure(throwable: Throwable)
}
