// Stand-in for the Jitsi Meet SDK (org.jitsi.meet.sdk): the default options that a meeting falls
// back on, as the app sets them before it joins.
package org.jitsi.meet.sdk

object JitsiMeet {
    var defaultConferenceOptions: JitsiMeetConferenceOptions? = null
        private set

    fun setDefaultConferenceOptions(options: JitsiMeetConferenceOptions) {
        defaultConferenceOptions = options
    }
}
