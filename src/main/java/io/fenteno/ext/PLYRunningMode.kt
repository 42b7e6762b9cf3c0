package io.fenteno.ext

/**
 * How much of the purchase flow the SDK drives.
 */
enum class PLYRunningMode {
    /** Fenteno launches, validates and finishes the purchases made through it. */
    Full,

    /**
     * The app runs its own purchase flow; Fenteno only observes the purchases and sends them to
     * its backend, without validating or consuming them.
     */
    Observer;

    /**
     * True when the SDK may validate (and consume) transactions itself, which only [Full] allows.
     * The purchase, restore and consumption paths refuse to run otherwise.
     */
    internal fun checkCanValidateTransaction(): Boolean = this == Full
}
