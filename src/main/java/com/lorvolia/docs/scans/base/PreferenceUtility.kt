package com.lorvolia.docs.scans.base

/** The scan screens keep their results ("Scan.prefs") through the app's one preferences helper. */
typealias PreferenceUtility = com.lorvolia.base.utils.PreferenceUtility
