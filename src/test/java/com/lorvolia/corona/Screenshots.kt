package com.lorvolia.corona

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.robolectric.shadows.ShadowDialog

/** What the screen shows: the activity's window with its open dialogs above it (needs @GraphicsMode(NATIVE)). */
object Screenshots {

    /**
     * The activity's window always comes first; capture() drops it and treats the rest as dialogs.
     */
    private fun windows(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /** The texts of the visible text views, window by window, top to bottom. */
    fun visibleTexts(activity: Activity): List<String> = windows(activity).flatMap { texts(it) }

    private fun texts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees add no
        // text.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().trim()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the activity and, dimmed behind them, its dialogs centred on it, and writes a PNG. */
    fun capture(activity: Activity, name: String): File {
        val root = activity.window.decorView
        // createBitmap throws on a zero size; this check names the cause instead.
        check(root.width > 0 && root.height > 0) { "decor view not laid out: ${root.width}x${root.height}" }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        windows(activity).drop(1).forEach { dialog ->
            canvas.drawColor(Color.argb(150, 0, 0, 0))
            canvas.save()
            // For example, a 1080x1920 root and a 900x600 dialog give an offset of (90, 660).
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        val file = File(dir, "$name.png")
        // compress returns false on failure; check turns that into an error rather than a silently
        // empty file.
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        return file
    }
}
