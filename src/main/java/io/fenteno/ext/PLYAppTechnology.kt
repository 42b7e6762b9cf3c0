package io.fenteno.ext

/**
 * The technology the app is written with. A cross-platform bridge sets it, with
 * [Fenteno.sdkBridgeVersion], so the backend can tell which bridge made a request.
 */
enum class PLYAppTechnology {
    NATIVE,
    FLUTTER,
    REACT_NATIVE,
    CORDOVA,
    UNITY
}
