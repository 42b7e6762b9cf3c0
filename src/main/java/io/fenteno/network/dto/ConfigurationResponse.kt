package io.fenteno.network.dto

import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYProduct
import io.fenteno.network.PLYApiPaths.Keys
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body of the configuration call: the SDK configuration and the app's product catalogue
 * (products with their plans), which `PLYManager.configure` applies together.
 */
@Serializable
internal data class ConfigurationResponse(
    @SerialName(Keys.CONFIGURATION) val configuration: PLYConfiguration = PLYConfiguration(),
    @SerialName(Keys.PRODUCTS) val products: List<PLYProduct> = emptyList(),
)
