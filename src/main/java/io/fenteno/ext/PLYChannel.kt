/*
 * Lists the sales channels. SerialName sets the string that kotlinx.serialization uses for each
 * constant.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
enum class PLYChannel {
    @SerialName("in_app")
    IN_APP,

    @SerialName("app2web")
    APP2WEB,

    @SerialName("web2app")
    WEB2APP,
}
