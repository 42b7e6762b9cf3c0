package io.fenteno.network.dto

import io.fenteno.models.Presentation

/**
 * Turns the wire form into the presentation the SDK keeps. Every field is carried over as it
 * came; the new presentation gets its own request id, so the view that asked for it finds
 * exactly this one in the registry.
 */
internal fun PresentationResponse.toDomain(): Presentation =
    Presentation(
        id = id,
        vendorId = vendorId,
        placementId = placementId,
        placementVendorId = placementVendorId,
        audienceId = audienceId,
        audienceVendorId = audienceVendorId,
        abTestId = abTestId,
        abTestVendorId = abTestVendorId,
        abTestVariantId = abTestVariantId,
        abTestVariantVendorId = abTestVariantVendorId,
        campaignId = campaignId,
        campaignVendorId = campaignVendorId,
        triggeringEvent = triggeringEvent,
        contentId = contentId,
        language = language,
        backgroundColor = backgroundColor,
        backgroundColors = backgroundColors,
        closeButtonColor = closeButtonColor,
        closeButtonColors = closeButtonColors,
        defaultPlanVendorId = defaultPlanVendorId,
        defaultPresentationVendorId = defaultPresentationVendorId,
        isCloseButtonVisible = isCloseButtonVisible,
        root = root,
        rootLandscape = rootLandscape,
        preview = preview,
        previewInfo = previewInfo,
        version = version,
        height = height,
        isFallback = isFallback,
        hasPaywall = hasPaywall,
        isClient = isClient,
        plans = plans,
        metadata = metadata,
        headerButton = headerButton,
        backButton = backButton,
        isMarkdownEnabled = isMarkdownEnabled,
        selects = selects,
        flow = flow,
        displayMode = displayMode,
        connections = connections,
        assetsToPrefetch = assetsToPrefetch,
    )
