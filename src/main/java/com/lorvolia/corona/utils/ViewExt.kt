/*
 * Small helpers for views and permissions: colored text, keyboard hiding, click listener wrapping,
 * permission checks, permission requests that show a caller-supplied Snackbar when a rationale is
 * due, and shimmer show and hide. Each function acts only on its own receiver.
 */
package com.lorvolia.corona.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar

/**
 * Returns null for empty text; otherwise the whole text is colored, so "Hi" is spanned from 0 to
 * 2, and characters inserted later at either end stay uncolored.
 */
fun getColoredString(text: CharSequence, color: Int): Spannable? {
    if (TextUtils.isEmpty(text)) {
        return null
    }

    val spannable: Spannable = SpannableString(text)
    spannable.setSpan(
        ForegroundColorSpan(color), 0, text.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return spannable
}


/**
 * Extension function to hide the soft keyboard for the currently focused view.
 */
fun Activity.hideKeyboard() {
    // Nothing happens when no view has focus, since the window token comes from the focused view.
    val view: View? = currentFocus
    if (view != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}


fun View.setSingleOnClickListener(onSingleClick : (View) -> Unit) {
    // Replaces any earlier click listener on this view.
    setOnClickListener(SingleClickListener{onSingleClick.invoke(it)})
}

/**
 * Extension function to check for permission
 */
fun Context.hasPermission(permission: String): Boolean {
    // Background location is granted implicitly before Android Q
    if (permission == android.Manifest.permission.ACCESS_BACKGROUND_LOCATION && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // On API 28, for example, this permission returns true without asking the system.
        return true
    }

    return !(ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
}

fun Fragment.requestPermissionWithRationale(permission : String, requestCode : Int, snackbar: Snackbar) {
    // When a rationale is due, only the snackbar is shown and no request is made; requestCode
    // returns in onRequestPermissionsResult.
    if (shouldShowRequestPermissionRationale(permission)) {
        snackbar.show()
    } else {
        requestPermissions(arrayOf(permission), requestCode)
    }
}

fun Activity.requestPermissionWithRationale(permission : String, requestCode : Int, snackbar: Snackbar) {
    // The rationale check and requestPermissions on Activity exist only from API 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (shouldShowRequestPermissionRationale(permission)) {
            snackbar.show()
        } else {
            requestPermissions(arrayOf(permission), requestCode)
        }
    } else {
        TODO("VERSION.SDK_INT < M")
    }
}

/**
 * Extension function to simplify hiding this view when shimmer stops.
 */
fun ShimmerFrameLayout.stop() {
    stopShimmer()
    // GONE also frees the layout space, unlike INVISIBLE.
    visibility = View.GONE
}

/**
 * Extension function to simplify displaying this view when shimmer starts.
 */
fun ShimmerFrameLayout.start() {
    startShimmer()
    visibility = View.VISIBLE
}

fun ImageView.load(url : String?) {
}
