// Stand-in for the Jitsi Meet SDK (org.jitsi.meet.sdk), which no registry serves: only the members
// that the app calls. It holds the meeting's options; no conference engine runs here.
package org.jitsi.meet.sdk

import java.net.URL

class JitsiMeetConferenceOptions private constructor(
    val serverURL: URL?,
    val room: String?,
    val token: String?,
    val welcomePageEnabled: Boolean
) {
    class Builder {
        private var serverURL: URL? = null
        private var room: String? = null
        private var token: String? = null
        private var welcomePageEnabled = true

        fun setServerURL(serverURL: URL) = apply { this.serverURL = serverURL }
        fun setRoom(room: String) = apply { this.room = room }
        fun setToken(token: String) = apply { this.token = token }
        fun setWelcomePageEnabled(enabled: Boolean) = apply { welcomePageEnabled = enabled }

        fun build() = JitsiMeetConferenceOptions(serverURL, room, token, welcomePageEnabled)
    }
}
