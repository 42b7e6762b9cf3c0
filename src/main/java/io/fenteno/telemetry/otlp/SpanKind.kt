package io.fenteno.telemetry.otlp

import androidx.annotation.RestrictTo

/** OTLP span kind; [wireValue] is the number written to the wire. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class SpanKind(val wireValue: Int) {
    /** An SDK operation that stays in the process. */
    Internal(1),

    /** An outbound request (HTTP, media load). */
    Client(3),
}
