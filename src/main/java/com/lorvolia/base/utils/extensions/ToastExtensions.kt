/*
 * Shows short toasts from a context, a fragment or a failed Resource. The fragment versions do
 * nothing once the fragment has no context.
 */
package com.lorvolia.base.utils.extensions

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.lorvolia.base.R
import com.lorvolia.base.domain.models.Resource

fun Context.showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/**
 * Resolves the id through getString, then shows it like a plain string.
 */
fun Context.showToast(@StringRes message: Int) = showToast(getString(message))

fun Fragment.showToast(message: String) {
    context?.showToast(message)
}

/** Shows a failed resource's message: its text, else its string resource, else the generic error. */
fun showErrorToast(context: Context, resource: Resource<*>) = context.showToast(
    resource.message?.takeIf { it.isNotEmpty() }
        ?: context.getString(resource.messageRes ?: R.string.err_went_wrong)
)

/**
 * An Activity is a Context, so this forwards to the top-level function.
 */
fun Activity.showErrorToast(resource: Resource<*>) = showErrorToast(this, resource)

/**
 * Nothing is shown while the fragment is detached.
 */
fun Fragment.showErrorToast(resource: Resource<*>) {
    context?.let { showErrorToast(it, resource) }
}
