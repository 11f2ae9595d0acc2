/*
 * Groups string constants for notification handling: the keys under which extras are stored, and
 * the action names that say what a notification asks the app to do. The class has no instance
 * members, and every value is a compile-time constant in its companion.
 */
package com.lorvolia.base.domain.models

class C19Notification {
    companion object {
        // extras keys
        const val KEY_EXTRAS = "Extras"
        /**
         * These keys name the action, its payload, a flag marking a launch from a notification,
         * and the notification's id.
         */
        const val KEY_EXTRAS_API_ACTION = "NotificationAction"
        const val KEY_EXTRAS_API_PAYLOAD = "NotificationPayload"
        const val KEY_EXTRAS_IS_FROM_NOTIFICATION = "IsFromNotification"
        const val KEY_EXTRAS_NOTIFICATION_ID = "NotificationId"

        // Notification Actions
        const val ACTION_AUTO_TRACKING = "AUTO_TRACKING"
        const val ACTION_GLOBAL_UPDATE = "GLOBAL_UPDATE"
        const val ACTION_GEOFENCE_ACKNOWLEDGED = "GEOFENCE_ACKNOWLEDGED"
        const val ACTION_PRESS_RELEASE = "PRESS_RELEASE"
        const val ACTION_LOGOUT = "LOGOUT"

        const val ACTION_INQUIRY_UPDATE = "INQUIRY_UPDATE"
        const val ACTION_GEOFENCE_UPDATE = "GEOFENCE_UPDATE"
        const val ACTION_INFECTED = "INFECTED"

        /**
         * These actions cover doctor assignment, announcements, call start, end, missed and reject
         * events, and chat messages.
         */
        const val ACTION_DOCTOR_ASSIGNED = "DOCTOR_ASSIGNED"
        const val ACTION_ANNOUNCEMENTS = "ANNOUNCEMENTS"
        const val ACTION_CALL_START = "CALL_START"
        const val ACTION_CALL_END = "CALL_END"
        const val ACTION_CALL_MISSED = "CALL_MISSED"
        const val ACTION_CALL_REJECT = "CALL_REJECT"
        const val ACTION_CHAT_MESSAGE = "CHAT_MESSAGE"
    }
}
