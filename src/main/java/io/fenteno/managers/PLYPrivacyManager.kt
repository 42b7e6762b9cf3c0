package io.fenteno.managers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.toPLYDataProcessingPurpose
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import io.fenteno.storage.userData.PLYUserDataStorage

internal class PLYPrivacyManager (
    private val userDataStorage: PLYUserDataStorage
) {

    /**
     * Holds refused purposes: each disallow check is true when its purpose is present. Returns a
     * copy, taken under the lock so a check never sees the set while it is being replaced.
     */
    val dataProcessingPurposes: Set<DataProcessingPurpose>
        get() = synchronized(_dataProcessingPurposes) { _dataProcessingPurposes.toSet() }

    val publicPurposes: Set<PLYDataProcessingPurpose>
        get() = dataProcessingPurposes.map { it.toPLYDataProcessingPurpose() }.toSet()

    fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        synchronized(_dataProcessingPurposes) {
            PLYLogger.internalLog("Setting data processing purposes: " + purposes)
            // The new set replaces the old one and is not merged with it.
            this._dataProcessingPurposes.clear()

            // One public purpose can expand to several internal ones, and overlaps collapse in the
            // set.
            val internalPurposes = purposes.flatMap { p ->
                p.dataProcessingPurposes
            }
            this._dataProcessingPurposes.addAll(internalPurposes)

            // Without analytics, identified analytics are disallowed as well
            if (disallowAnalytics() && !disallowIdentification()) {
                this._dataProcessingPurposes.add(DataProcessingPurpose.IdentifiedAnalytics)
            }

            // Saved after the derived IdentifiedAnalytics is added, so the derived purpose is
            // persisted and reloaded too.
            saveInPreferences()
        }

        // An empty set clears nothing, so data kept under an earlier refusal stays stored. This
        // runs outside the lock: the storages take their own locks, and their holders read the
        // purposes.
        if (dataProcessingPurposes.isNotEmpty()) {
            updateUserAttributes()
            updateBuiltInAttributes()
        }
    }

    internal var _dataProcessingPurposes: MutableSet<DataProcessingPurpose> = mutableSetOf()

    @Volatile
    internal var hasLoadedPersistedPurposes: Boolean = false
        private set

    /**
     * Null when there is no context, which makes saving a no-op and loading leave the set empty.
     */
    internal val preferences: SharedPreferences? by lazy {
        PLYManager.safeContext?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    internal fun saveInPreferences() {
        preferences?.edit {
            putStringSet(KEY_DATA_PURPOSES, this@PLYPrivacyManager._dataProcessingPurposes.map { it.name }.toSet())
        }
    }

    fun load() {
        synchronized(_dataProcessingPurposes) {
            System.out.println("Loading data processing purposes from preferences")
            _dataProcessingPurposes.clear()
            // Names that fromName does not recognise are dropped rather than failing the load.
            preferences?.getStringSet(KEY_DATA_PURPOSES, setOf())?.let { savedPurposes ->
                _dataProcessingPurposes.addAll(
                    savedPurposes.mapNotNull { DataProcessingPurpose.fromName(it) })
            }
            // Set even when preferences are null and nothing was read, so gated attributes are
            // then allowed.
            hasLoadedPersistedPurposes = true // Flag indicating persistence load is complete
        }
    }

    fun isAttributeDisabled(attribute: BuiltInAttribute): Boolean {
        return dataProcessingPurposes
            .flatMap { p -> p.restrictedAttributes }
            .contains(attribute)
    }

    fun <T> ifAttributeAllowed(attribute: BuiltInAttribute, compute: () -> T): T? {
        val allowed = synchronized(_dataProcessingPurposes) {
            // Until load() has run, this returns null for every attribute, even ones no purpose
            // restricts.
            hasLoadedPersistedPurposes && _dataProcessingPurposes.none { p -> p.restrictedAttributes.contains(attribute) }
        }
        // compute runs outside the lock: it may take other locks (the subscriptions storage's)
        // whose holders call back here, which deadlocked.
        return if (allowed) compute() else null
    }

    fun disallowUserAttributes(): Boolean =
        dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)

    fun disallowCampaigns(): Boolean =
        dataProcessingPurposes.contains(DataProcessingPurpose.Campaigns)

    fun disallowThirdPartyIntegrations(): Boolean =
        dataProcessingPurposes.contains(DataProcessingPurpose.ThirdPartyIntegrations)

    fun disallowIdentification(): Boolean =
        dataProcessingPurposes.contains(DataProcessingPurpose.IdentifiedAnalytics)

    fun disallowAnalytics(): Boolean =
        dataProcessingPurposes.contains(DataProcessingPurpose.Analytics)

    /**
     * Refusing either Analytics or Personalization is enough to disallow screens.
     */
    fun disallowScreens(): Boolean =
        dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) ||
                dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)

    fun disallowPlacements(): Boolean =
        dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) ||
                dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)

    internal fun updateUserAttributes() {
        if (disallowUserAttributes()) {
            // Only attributes with an OPTIONAL legal basis are removed; the others are kept.
            userDataStorage.getUserData().userAttributes
                .filter { it.processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL }
                .forEach {
                    userDataStorage.removeUserAttribute(it.key)
                }
        }
    }

    internal fun updateBuiltInAttributes() {
        if (disallowCampaigns()) {
            userDataStorage.clearCampaigns()
        }

        if (disallowAnalytics()) {
            PLYEventManager.clearCustomEvents()
        }

        if (disallowThirdPartyIntegrations()) {
            PLYIntegrationManager.attributes.clear()
        }

        PLYSessionManager.clearForPrivacy(
            dataProcessingPurposes.flatMap { p -> p.restrictedAttributes }
        )
    }

    companion object {
        const val PREFERENCES_NAME = "io.fenteno.privacy.preferences"
        const val KEY_DATA_PURPOSES = "privacy_dataProcessingPurposes"
    }
}
