package io.fenteno.managers

import android.content.Context

// Defers reading the SDK context until the telemetry controller asks for it.
internal val telemetrySafeContext: () -> Context? = { PLYManager.safeContext }
