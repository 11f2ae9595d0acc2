package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import kotlinx.android.synthetic.main.activity_web_view.*

/**
 * Shows the privacy policy (the page at R.string.url_privacy_policy) inside the app.
 */
class WebViewActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        tvToolbarTitle.text = getString(R.string.lbl_privacy_policy)

        // With a WebViewClient set, links load inside this WebView rather than in a browser.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                spinKit.gone()
            }
        }
        webView.loadUrl(getString(R.string.url_privacy_policy))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow finishes the screen, and the superclass still gets the item.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
