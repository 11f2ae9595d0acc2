/*
 * Holds the app configuration read from JSON: a version number for each app, plus status strings
 * for the apps, the call server and the modules. Computed flags turn each status string into a
 * boolean. Every field has a default, so a key that is missing keeps its default value.
 */
package com.lorvolia.base.domain.models

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin also generates a no-argument
 * constructor, which Gson can use so that the defaults hold for keys absent from the JSON.
 */
data class AppConfig(
    @SerializedName("app_version_covid") var appVersionCovid: Int = 50,
    @SerializedName("app_version_responder") var appVersionResponder: Int = 19,
    @SerializedName("app_version_coordinator") var appVersionCoordinator: Int = 1,
    @SerializedName("app_version_agent") var appVersionAgent: Int = 1,
    @SerializedName("app_status_covid") var appStatusCovid: String = Status.up.name,
    @SerializedName("app_status_responder") var appStatusResponder: String = Status.up.name,
    @SerializedName("app_status_coordinator") var appStatusCoordinator: String = Status.up.name,
    @SerializedName("app_status_agent") var appStatusAgent: String = Status.up.name,
    @SerializedName("call_server_status") var callServerStatus: String = Status.up.name,
    @SerializedName("mdl_status_move_permit") var mdlStatusMovePermit: String = Status.down.name,
    @SerializedName("mdl_status_shopping_permit") var mdlStatusShoppingPermit: String = Status.down.name,
    @SerializedName("mdl_status_ble") var mdlStatusBle: String = Status.down.name,
    @SerializedName("new_users_welcomed") var newUserWelcomed: String = Answer.yes.name,
    @SerializedName("mdl_status_travellers") var mdlStatusArrivals: String = Status.up.name,
    @SerializedName("mdl_status_places") var mdlStatusPlaces: String = Status.down.name,
    @SerializedName("mdl_status_get_help_others") var mdlStatusGetHelpOthers: String = Status.up.name,
) {
    /**
     * Each down flag is true only for a case-insensitive match with "down". For example, "DOWN"
     * gives true, while "maintenance" or an empty string gives false, so the app counts as not
     * down.
     */
    val isCovidDown get() = appStatusCovid.equals(Status.down.name, ignoreCase = true)
    val isResponderDown get() = appStatusResponder.equals(Status.down.name, ignoreCase = true)
    val isCoordinatorDown get() = appStatusCoordinator.equals(Status.down.name, ignoreCase = true)
    val isAgentDown get() = appStatusAgent.equals(Status.down.name, ignoreCase = true)
    val isMovePermitDown get() = mdlStatusMovePermit.equals(Status.down.name, ignoreCase = true)
    val isShoppingPermitDown get() = mdlStatusShoppingPermit.equals(Status.down.name, ignoreCase = true)
    val isBleModuleDown get() = mdlStatusBle.equals(Status.down.name, ignoreCase = true)
    val isCallServerDown get() = callServerStatus.equals(Status.down.name, ignoreCase = true)
    val isArrivalModuleDown get() = mdlStatusArrivals.equals(Status.down.name, ignoreCase = true)
    val isPlacesModuleDown get() = mdlStatusPlaces.equals(Status.down.name, ignoreCase = true)
    /**
     * This flag works the other way round from the down flags: it is true only when the value
     * matches "up" ignoring case, so any unrecognised value hides the section.
     */
    val showGetHelpOthersSection get() = mdlStatusGetHelpOthers.equals(Status.up.name, ignoreCase = true)
}
