/*
 * Enumerates the action kinds by name. Each constant carries a string value spelled exactly like
 * the constant itself, so name and value agree for every entry.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class ActionType(val value: String) {
    /**
     * Constant names are lowercase snake_case so that they match their values.
     */
    select_plan("select_plan"),

    purchase("purchase"),

    navigate("navigate"),

    close("close"),

    close_all("close_all"),

    login("login"),

    restore("restore"),

    open_presentation("open_presentation"),

    select_presentation("select_presentation"),

    promo_code("promo_code"),

    open_placement("open_placement"),

    select_options("select_options"),

    validate_options("validate_options"),

    trigger_event("trigger_event"),

    open_flow_step("open_flow_step"),

    web_checkout("web_checkout"),

    track_event("track_event"),
}
