/*
 * Maintenance notice screen whose retry button only finishes it, returning to whatever activity
 * lies beneath it.
 */
package com.lorvolia.base.ui.activities

import android.os.Bundle
import android.view.View
import com.lorvolia.base.R
import com.lorvolia.base.core.BaseActivity

class MaintenanceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance)
    }

    fun btnRetryOnclick(view: View) {
        finish()
    }
}
