/*
 * Maps a request failure to a string resource by its exception type and, for HTTP errors, its
 * status code.
 */
package com.lorvolia.base.utils.extensions

import androidx.annotation.StringRes
import com.lorvolia.base.R
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/** The message shown to the user for a failed request. */
@get:StringRes
val Throwable.messageResValue: Int
    get() = when {
        // This check comes first because SocketTimeoutException is an IOException and would
        // otherwise read as no internet.
        this is SocketTimeoutException -> R.string.err_timeout
        this is UnknownHostException || this is IOException -> R.string.err_no_internet
        // Only a 401 gets the session message. Other HTTP codes fall to the generic error.
        this is HttpException && code() == 401 -> R.string.toast_err_session
        else -> R.string.err_went_wrong
    }
