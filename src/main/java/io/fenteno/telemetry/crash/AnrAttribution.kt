package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo

/** How an ANR was attributed; [wireValue] is its serialized form. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class AnrAttribution(val wireValue: String) {
    /**
     * Wire values are serialized; renaming them changes emitted data.
     */
    FaultingFrame("faulting_frame"),

    InStack("in_stack"),
}
