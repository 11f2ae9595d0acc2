/*
 * Models a remote configuration that Gson reads from JSON, with snake_case keys mapped to
 * properties and a default for every field. Most maintenance flags are true when serverStatus
 * equals Status.down's name, ignoring case, or when the matching flag in appConfig is set, so a
 * global outage overrides per-module settings. The update checks compare an installed version
 * number against the one held in appConfig.
 */
package com.lorvolia.base.domain.models

import com.google.gson.annotations.SerializedName

data class RemoteConfig(
    @SerializedName("server_status") var serverStatus: String = Status.up.name,
    @SerializedName("android_config") var appConfig: AppConfig = AppConfig(),
    @SerializedName("message_time_frequency") var messageTimeFrequency: String = "0",
    @SerializedName("app_links") var appLinks: AppLinks = AppLinks(),
    @SerializedName("encryption_public_key") var encryptionPublicKey: String = "MIGeMA0GCSqGSIb3DQEBAQUAA4GMADCBiAKBgHYLQsHWGDINfPX75g5xztvHAn2P7il07aii9CibjTyFe/G5DgAi6bBxpM9UAtquglVI9+1/82pIKtGivKxsCWgZAF5f2qwFQ013cGtUhp/8CMgCSOK8vyyLvVjMvSWu7pSrRGjdMR5+2vr2URwosZj+6uNLMV4NyQG7Nbwo7/1PAgMBAAE=",
    @SerializedName("public_ip_finder") var publicIpFinder: Array<String> = arrayOf("https://api.ipify.org/?format=json",
            "https://www.myexternalip.com/json")
) {

    /**
     * For example, serverStatus "DOWN" gives true whatever isCovidDown holds, because equals is
     * called with ignoreCase set to true.
     */
    val isCovidUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isCovidDown
    }

    val isResponderUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isResponderDown
    }

    val isCoordinatorUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isCoordinatorDown
    }

    val isAgentUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isAgentDown
    }

    val isMovePermitUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isMovePermitDown
    }

    val isShoppingPermitUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isShoppingPermitDown
    }

    val isBleModuleUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isBleModuleDown
    }

    /**
     * Unlike the flags around it, this ignores serverStatus and is true only when newUserWelcomed
     * equals Answer.yes's name, ignoring case.
     */
    fun isUserAllowed():Boolean{
        return appConfig.newUserWelcomed.equals(Answer.yes.name, true)
    }

    val isCallServerUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isCallServerDown
    }

    /**
     * This is true only when the configured version is strictly greater. For example,
     * appVersionCovid 12 with an installed version of 12 gives false, and with 11 gives true.
     */
    fun isCovidAppUpdateNeeded(installedVersion: Int): Boolean {
        return appConfig.appVersionCovid > installedVersion
    }

    fun isResponderAppUpdateNeeded(installedVersion: Int): Boolean {
        return appConfig.appVersionResponder > installedVersion
    }

    fun isCoordinatorAppUpdateNeeded(installedVersion: Int): Boolean {
        return appConfig.appVersionCoordinator > installedVersion
    }

    fun isAgentAppUpdateNeeded(installedVersion: Int): Boolean {
        return appConfig.appVersionAgent > installedVersion
    }

    val isArrivalModuleUnderMaintenance: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.isArrivalModuleDown
    }

    /**
     * This follows the same pattern as the maintenance flags: it is true when the server is down
     * or when appConfig.showGetHelpOthersSection is true.
     */
    val showGetHelpOthersSection: Boolean get() {
        return serverStatus.equals(Status.down.name, true) || appConfig.showGetHelpOthersSection
    }

    val isPlacesModuleDown: Boolean get() {
        return serverStatus.equals(Status.down.name, true)||appConfig.isPlacesModuleDown
    }
}
