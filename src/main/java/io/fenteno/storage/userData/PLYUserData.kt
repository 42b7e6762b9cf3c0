/*
 * Holds a kotlinx-serializable snapshot of user data: one attribute list plus several string-keyed
 * entity maps.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

/**
 * Every property has an empty default, so decoding input that lacks a field yields an empty
 * collection instead of failing.
 */
@Serializable
internal data class PLYUserData(
    val userAttributes: List<PLYUserAttribute> = mutableListOf(),
    val offerings: Map<String , PLYDynamicOffering> = linkedMapOf(),
    val screens: Map<String , PLYScreenEntity> = linkedMapOf(),
    val placements: Map<String , PLYPlacementEntity> = linkedMapOf(),
    val abTests: Map<String, PLYABTestEntity> = linkedMapOf(),
    val campaigns: Map<String, PLYCampaignEntity> = linkedMapOf(),
    val customEvents: Map<String, CustomEventEntity> = linkedMapOf()
)
