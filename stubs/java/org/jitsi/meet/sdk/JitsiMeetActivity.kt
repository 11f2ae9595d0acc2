// Stand-in for the Jitsi Meet SDK's meeting screen: it shows which room on which server the app
// joined, with a button to leave. No audio or video runs; the call server is not rebuilt here.
package org.jitsi.meet.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class JitsiMeetActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        layout.addView(TextView(this).apply {
            // A missing extra shows as "null" here.
            text = "Meeting ${intent.getStringExtra(EXTRA_ROOM)} on ${intent.getStringExtra(EXTRA_SERVER)}"
        })
        layout.addView(Button(this).apply {
            text = "Leave"
            setOnClickListener { finish() }
        })
        setContentView(layout)
    }

    companion object {
        const val EXTRA_ROOM = "room"
        const val EXTRA_SERVER = "serverURL"

        @JvmStatic
        fun launch(context: Context, options: JitsiMeetConferenceOptions) {
            // The options' own server wins; otherwise the default options' server, else none.
            val server = options.serverURL ?: JitsiMeet.defaultConferenceOptions?.serverURL
            context.startActivity(
                Intent(context, JitsiMeetActivity::class.java)
                    .putExtra(EXTRA_ROOM, options.room)
                    .putExtra(EXTRA_SERVER, server?.toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
