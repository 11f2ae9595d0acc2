/*
 * Shows the activity_saftynet_checker layout and nothing else; it holds no checking logic of its
 * own.
 */
package com.lorvolia.base.ui.activities

import android.os.Bundle
import com.lorvolia.base.R
import com.lorvolia.base.core.BaseActivity

class SafetynetCheckerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saftynet_checker)
    }
}
