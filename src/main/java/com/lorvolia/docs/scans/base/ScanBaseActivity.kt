package com.lorvolia.docs.scans.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextRecognizer
import com.google.android.material.snackbar.Snackbar
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.docs.scans.R
import com.scanlibrary.BitmapUtils
import com.scanlibrary.ScanActivity
import java.io.IOException

/** The scan screens: the camera's prominent disclosure and its runtime permission. */
open class ScanBaseActivity : BaseActivity() {
    private var onPermissionGranted: (() -> Unit)? = null
    private var permissionView: View? = null

    /** Tells why the camera is needed, before the permission is asked for; not once it is granted. */
    fun showProminentDisclosureDialogIfNeeded(
        activity: Activity,
        permission: String,
        message: String,
        listener: WarningDialogFragment.WarningDialogListener
    ) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return
        val dialog = WarningDialogFragment.newInstance(
            getString(R.string.lbl_camera_access), message,
            getString(R.string.lbl_continue), getString(R.string.lbl_cancel)
        )
        dialog.setListener(listener)
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "CameraDisclosure")
    }

    /** Runs onGranted once the camera may be used, asking for it first if need be. */
    fun checkIfPermissionGranted(view: View, onGranted: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onGranted()
            return
        }
        onPermissionGranted = onGranted
        permissionView = view
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION)
    }

    /** The camera disclosure of the ID and passport screens: Continue asks for the camera, Cancel closes. */
    fun showCameraDisclosure(button: View) = showProminentDisclosureDialogIfNeeded(this, Manifest.permission.CAMERA,
        getString(R.string.msg_camera_permission_disclosure), object : WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) = checkIfPermissionGranted(button) {}

            override fun onDialogNegativeClick(dialog: DialogFragment) {
                dialog.dismiss()
                finish()
            }

            override fun onDismiss(dialog: DialogFragment) {}
        })

    /** Takes a picture of a document page; it comes back as the "scannedResult" Uri. */
    fun openScanner(requestCode: Int) {
        val intent = Intent(this, ScanActivity::class.java)
        intent.putExtra("selectContent", 4)
        startActivityForResult(intent, requestCode)
    }

    /** The text lines that Mobile Vision reads in the picture; none when it cannot read it. */
    fun readTextLines(uri: Uri?): List<String> {
        val bitmap = try {
            BitmapUtils.getBitmap(this, uri) ?: return emptyList()
        } catch (e: IOException) {
            return emptyList()
        }
        val recognizer = TextRecognizer.Builder(applicationContext).build()
        try {
            val blocks = recognizer.detect(Frame.Builder().setBitmap(bitmap).build())
            return (0 until blocks.size()).flatMap { blocks.valueAt(it).components }.map { it.value.trim() }
        } finally {
            recognizer.release()
            bitmap.recycle()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA_PERMISSION) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted?.invoke()
        } else permissionView?.let {
            Snackbar.make(it, R.string.msg_camera_permission_required, Snackbar.LENGTH_LONG).show()
        }
        onPermissionGranted = null
        permissionView = null
    }

    companion object {
        private const val REQ_CAMERA_PERMISSION = 301
    }
}
