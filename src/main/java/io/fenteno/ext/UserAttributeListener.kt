package io.fenteno.ext

/**
 * Told on the main thread when a user attribute is stored or removed, so the app can mirror the
 * attributes in its own tools. Set it with [Fenteno.userAttributeListener].
 */
interface UserAttributeListener {
    /** [key] now holds [value] (one of the types [Fenteno.setUserAttribute] accepts). */
    fun onUserAttributeSet(key: String, value: Any)

    /** [key] no longer holds a value. */
    fun onUserAttributeRemoved(key: String)
}
