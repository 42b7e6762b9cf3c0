package io.fenteno.views.flows

/**
 * Identifies the screen that a flow shows after [flowActionId] is run on step [stepId] of version
 * [version] of flow [flowId]. [PresentationRegistry][io.fenteno.internal.presentation.PresentationRegistry]
 * indexes fetched flow steps by it, so an unconditional step is fetched only once.
 */
internal data class StepActionKey(
    val flowId: String,
    val stepId: String,
    val flowActionId: String?,
    val version: String,
)
