package com.lorvolia.corona.data.repos

import com.lorvolia.corona.app.AppController

/**
 * Captures the session token once, at construction, for all subclasses.
 */
open class BaseRepository {

    @get:JvmName("tokenValue")
    val token: String

    /**
     * Reads AppController's singleton, so it must be initialised before any repository is created.
     */
    init {
        token = AppController.getInstance().sessionAccessToken ?: ""
    }

    /**
     * The session token as it is now, unlike token, which keeps the value from construction.
     */
    fun getToken(): String? = AppController.getInstance().sessionAccessToken

}
