// Stand-in for Firebase Remote Config's settings (com.google.firebase.remoteconfig), which no
// registry serves: the app sets a minimum fetch interval, but this stand-in's fetch reads what the
// console has published on every call, so it keeps none.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {

    class Builder {
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = this

        fun build() = FirebaseRemoteConfigSettings()
    }
}
