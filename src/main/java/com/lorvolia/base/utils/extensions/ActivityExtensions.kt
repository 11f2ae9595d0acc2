package com.lorvolia.base.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import kotlin.reflect.KClass

/**
 * A null context starts nothing.
 */
fun start(cls: KClass<out Activity>, context: Context?, extras: Bundle? = null) {
    context ?: return
    val intent = Intent(context, cls.java)
    extras?.let { intent.putExtras(it) }
    // A context that is not an activity has no task to start into, so NEW_TASK is needed.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

fun KClass<out Activity>.start(context: Context?) = start(this, context)

/** Starts the screen; with finishCurrent the calling activity closes. */
fun KClass<out Activity>.start(context: Context, finishCurrent: Boolean) {
    start(this, context)
    // Finishing happens only when the context is an activity.
    if (finishCurrent && context is Activity) context.finish()
}

/**
 * The reified type lets callers write start<Screen>(true).
 */
inline fun <reified T : Activity> Activity.start(finishCurrent: Boolean) = T::class.start(this, finishCurrent)

inline fun <reified T : Activity> Activity.start(extras: Bundle) = start(T::class, this, extras)

inline fun <reified T : Activity> start(context: Context) = T::class.start(context)

/** Starts the screen as the only one of a new task. */
fun startAsNewTask(cls: KClass<out Activity>, context: Context, extras: Bundle? = null) {
    // CLEAR_TASK with NEW_TASK removes every screen of the task before this one starts, so back
    // leaves the app.
    val intent = Intent(context, cls.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    extras?.let { intent.putExtras(it) }
    context.startActivity(intent)
}

fun KClass<out Activity>.startAsNewTask(context: Context) = startAsNewTask(this, context)

/**
 * The result arrives in this activity's onActivityResult under requestCode.
 */
fun startForResult(cls: KClass<out Activity>, activity: Activity, requestCode: Int, extras: Bundle? = null) {
    val intent = Intent(activity, cls.java)
    extras?.let { intent.putExtras(it) }
    activity.startActivityForResult(intent, requestCode)
}

fun KClass<out Activity>.startForResult(activity: Activity, requestCode: Int) = startForResult(this, activity, requestCode)

/** Restarts the app from this screen so every screen is rebuilt in the language just chosen. */
fun KClass<out Activity>.startForLocale(activity: Activity) {
    // The new task is started first, then this activity finishes.
    startAsNewTask(this, activity)
    activity.finish()
}

inline fun <reified T : Activity> Activity.startForLocale() = T::class.startForLocale(this)

fun Fragment.addFragment(tag: String, @IdRes containerId: Int, fragment: Fragment) {
    // replace removes whatever is in the container. It uses the child manager, so the container
    // must be in this fragment's view. commit throws once state has been saved.
    childFragmentManager.beginTransaction().replace(containerId, fragment, tag).commit()
}

/** Opens this app's page in the system settings, where the user can grant a denied permission. */
fun openSettings(packageName: String, context: Context) {
    // NEW_TASK because the context need not be an activity.
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
