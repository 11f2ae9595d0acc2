/*
 * Groups string constants in a companion object so they are referenced as BaseConsts.NAME, and
 * each const val is inlined where it is used.
 */
package com.lorvolia.base.core

class BaseConsts {

    companion object {

        const val CHAT_NOTIFICATIONS_BADGE = "ChatNotificationBadge"

        /**
         * These values are lowercase snake_case, unlike the CamelCase values in the other groups,
         * so lookups must use these exact strings.
         */
        const val CONST_ENCRYPTION_PUBLIC_KEY = "encryption_public_key"
        const val CONST_MESSAGE_TIME_FREQUENCY = "message_time_frequency"
        const val CONST_PUBLIC_IP_FINDER = "public_ip_finder"
        const val CONST_SERVER_STATUS = "server_status"
        const val CONST_APP_LINKS = "app_links"
        const val CONST_APP_CONFIG = "android_config"

        /**
         * The values are capitalised words, and string equality against them is case-sensitive.
         */
        const val VISA_TYPE_VISITOR = "Visitor"
        const val VISA_TYPE_RESIDENT = "Resident"
        const val VISA_TYPE_CITIZEN = "Citizen"

        /**
         * Code that writes and code that reads these keys must use the same constant.
         */
        const val EXTRAS_RECEIVER_ID = "ReceiverId"
        const val EXTRAS_PATIENT_ID = "PatientId"
        const val EXTRAS_OPPONENT_NAME = "UserName"
        const val EXTRAS_MY_ID = "MyId"
        const val EXTRAS_CHAT_ID = "ChatId"
        const val EXTRAS_CALL_SESSION = "CallSession"
        const val EXTRAS_TOKEN = "Token"

        const val PREF_ENCRYPTED_UDID = "EncryptedUDID"
    }
}
