// Stand-in for the Jitsi Meet SDK (org.jitsi.meet.sdk), which no registry serves: only the members
// that the app calls. It holds the meeting's server and room, which the meeting screen shows; the
// token and the welcome page need the conference engine, which does not run here.
package org.jitsi.meet.sdk

import java.net.URL

class JitsiMeetConferenceOptions private constructor(val serverURL: URL?, val room: String?) {
    class Builder {
        private var serverURL: URL? = null
        private var room: String? = null

        fun setServerURL(serverURL: URL) = apply { this.serverURL = serverURL }
        fun setRoom(room: String) = apply { this.room = room }
        /**
         * These two setters discard their argument, unlike the SDK.
         */
        fun setToken(token: String) = this
        fun setWelcomePageEnabled(enabled: Boolean) = this

        fun build() = JitsiMeetConferenceOptions(serverURL, room)
    }
}
