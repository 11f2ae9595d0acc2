package com.lorvolia.base

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.base.ui.activities.SafetynetCheckerActivity
import com.lorvolia.base.ui.dialogs.CustomLanguagePicker
import com.lorvolia.base.ui.dialogs.ItemPickerDialog
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.corona.testing.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BaseScreensTest {

    private fun host() = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()

    @Test
    fun maintenanceScreenOpensAndRetryCloses() {
        val activity = host()
        assertTrue(activity.shows(R.string.msg_maintenance))
        activity.findViewById<TextView>(R.id.btnRetry).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceCheckScreenExplainsTheFailure() {
        val activity = Robolectric.buildActivity(SafetynetCheckerActivity::class.java).setup().get()
        assertTrue(activity.shows(R.string.msg_device_check_failed))
    }

    @Test
    fun itemPickerReturnsThePickedItem() {
        val activity = host()
        var picked = -1
        val picker = ItemPickerDialog.newInstance("Gender", arrayOf("Male", "Female"), 0)
        picker.setSelectionListener(object : ItemPickerDialog.ItemPickerListener {
            override fun onSelected(dialog: DialogFragment, which: Int) {
                picked = which
            }
            override fun onCancel(dialog: DialogInterface) {}
            override fun onDismiss(dialog: DialogInterface) {}
        })
        picker.show(activity.supportFragmentManager, "picker")
        ShadowLooper.idleMainLooper()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick(1)
        assertEquals(1, picked)
    }

    @Test
    fun languagePickerReportsTheChosenCode() {
        val activity = Robolectric.buildActivity(PickerHost::class.java).setup().get()
        CustomLanguagePicker.newInstance(true).show(activity.supportFragmentManager, "LanguagePicker")
        ShadowLooper.idleMainLooper()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        assertEquals("ar", activity.chosen)
    }

    @Test
    fun warningDialogReportsItsButtonAndCloses() {
        val activity = host()
        val clicks = mutableListOf<String>()
        val dialog = WarningDialogFragment.newInstance("Title", "Message", "Yes", "No")
        dialog.setListener(object : WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) { clicks += "positive" }
            override fun onDialogNegativeClick(dialog: DialogFragment) { clicks += "negative" }
            override fun onDismiss(dialog: DialogFragment) { clicks += "dismiss" }
        })
        dialog.show(activity.supportFragmentManager, "warning")
        ShadowLooper.idleMainLooper()
        dialog.requireView().findViewById<TextView>(R.id.btnNegative).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("negative", "dismiss"), clicks)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("warning") == null)
    }

    class PickerHost : androidx.appcompat.app.AppCompatActivity(), CustomLanguagePicker.LanguageSelectionListener {
        var chosen = ""
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onLanguageSelected(selectedLocale: String) {
            chosen = selectedLocale
        }
    }
}
