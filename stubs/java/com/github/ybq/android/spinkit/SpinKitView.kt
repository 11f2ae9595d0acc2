// Stand-in for Android-SpinKit's SpinKitView (com.github.ybq:Android-SpinKit is not served): a plain
// indeterminate progress spinner that the layouts place and the screens show or hide.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * SpinKit_Style and SpinKit_Color are ignored.
 */
class SpinKitView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyle) {
    init {
        isIndeterminate = true
    }
}
