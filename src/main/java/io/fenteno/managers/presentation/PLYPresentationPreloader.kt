package io.fenteno.managers.presentation

import io.fenteno.common.toPLYError
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.managers.PLYPresentationManager
import java.util.concurrent.CancellationException

/**
 * Loads the presentations built with the DSL (`PLYPresentationBase { … }`).
 */
internal object PLYPresentationPreloader {

    /**
     * Fetches the presentation [prepared] describes and returns it as a [PLYPresentationBase.Loaded]
     * carrying the prepared display settings and callbacks. [prepared] goes through Loading to
     * Ready, or to Error before the error is thrown.
     */
    suspend fun fetchAndLoad(prepared: PLYPresentationBase.Prepared): PLYPresentationBase.Loaded {
        prepared.emitState(PLYPresentationState.Loading)
        return try {
            val request = prepared.toRequest()
            val presentation = PLYPresentationManager.getPresentation(
                request,
                PLYPresentationDisplayMode.DEFAULT,
                template = prepared.template,
            )
            // The app's settings win over what the backend sent for the screen.
            val loaded = presentation.toPublic(request).copy(
                contentId = prepared.contentId ?: presentation.contentId,
                displayCloseButton = prepared.displayCloseButton,
                displayBackButton = prepared.displayBackButton,
                userBackgroundColor = prepared.backgroundColor,
                userProgressColor = prepared.progressColor,
                onCloseRequested = prepared.onCloseRequested,
            )
            loaded.onPresented = prepared.onPresented
            loaded.onDismissed = prepared.onDismissed
            prepared.emitState(PLYPresentationState.Ready)
            loaded
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            val error = t.toPLYError()
            prepared.emitState(PLYPresentationState.Error(error))
            throw error
        }
    }
}
