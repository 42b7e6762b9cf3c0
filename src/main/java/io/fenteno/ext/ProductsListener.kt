package io.fenteno.ext

import io.fenteno.models.PLYProduct

/**
 * Callback of [Fenteno.allProducts] for Java callers.
 */
interface ProductsListener {
    fun onSuccess(products: List<PLYProduct>)
    fun onFailure(throwable: Throwable)
}
