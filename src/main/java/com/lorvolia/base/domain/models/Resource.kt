/*
 * Wraps a result of type T with one of four states, so callers check status before reading data or
 * a message. The companion factories fill only the fields each state uses, and the two error
 * overloads set either a text message or an Int resource id, leaving the other null.
 */
package com.lorvolia.base.domain.models

class Resource<T> constructor(
    val status: Status,
    val data: T? = null,
    val message: String? = null,
    val messageRes: Int? = null
) {

    companion object {
        /**
         * msg defaults to an empty string rather than null, so a success built without one still
         * carries a non-null message.
         */
        fun <T> success(data: T, msg: String? = ""): Resource<T> {
            return Resource(
                Status.SUCCESS,
                data,
                msg,
                null,
            )
        }

        fun <T> empty(): Resource<T> {
            return Resource(Status.EMPTY)
        }

        fun <T> error(msg: String?): Resource<T> {
            return Resource(Status.ERROR, message = msg)
        }

        fun <T> error(msg: Int?): Resource<T> {
            return Resource(Status.ERROR, messageRes = msg)
        }

        fun <T> loading(): Resource<T> {
            return Resource(Status.LOADING)
        }
    }

    enum class Status {
        SUCCESS,
        ERROR,
        LOADING,
        EMPTY
    }
}
