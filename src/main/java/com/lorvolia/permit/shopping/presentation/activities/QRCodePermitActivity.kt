/*
 * Displays one permit as a scannable pass, showing the stored user name, the mall's title and
 * address, the timeslot, the shopping date and a QR image decoded from the permit. onCreate reads
 * the Parcelable Mall and Permit from the intent extras under the keys "Mall" and "Permit" and
 * hands them to setData. If either is missing, it closes at once. setData fills the text views
 * and, when the permit carries QR text, turns that base64 text into a bitmap. Both the up button
 * and the save action close the screen.
 */
package com.lorvolia.permit.shopping.presentation.activities

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.app.ShoppingPermitAppBaseActivity
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.domain.models.Mall
import com.lorvolia.permit.shopping.domain.models.Permit

class QRCodePermitActivity : ShoppingPermitAppBaseActivity() {

    // Region attributes declaration
    private var userId: String = ""
    // End region

    // Region base class functionality
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permit_qr_code)

        val currentUser = ShoppingPermitAppController.getInstance().currentUser
        userId = currentUser?.id ?: ""

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<CustomTextView>(R.id.tvToolbarTitle).text = getString(R.string.lbl_scan_qr_code)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Retrieve Mall and Permit object from intent.
        val extras: Bundle? = intent.extras
        // Without both parcelables there is nothing to render, so each missing case finishes the
        // activity instead of leaving empty views.
        if(extras != null) {
            val mall = extras.getParcelable<Mall>("Mall")
            val permit = extras.getParcelable<Permit>("Permit")

            if(mall != null && permit != null) {
                setData(mall, permit)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }
    // End region

    // Region local functionality
    private fun setData(mall: Mall, permit: Permit) {
        // Set Permit data.
        findViewById<CustomTextView>(R.id.tvName).text = ShoppingPermitAppController.getInstance().getPrefs("UserName")
        findViewById<CustomTextView>(R.id.tvMallName).text = mall.title
        // Joins the slot title and the raw open and close strings, giving for example "Morning |
        // 10:00 to 12:00".
        findViewById<CustomTextView>(R.id.tvTime).text = permit.timeslot.timeSlot.title + " | " + permit.timeslot.open + " to " + permit.timeslot.close
        // Reparses the timestamp into weekday, month, day and two-digit year. The pattern treats T
        // and Z as literal characters, so no zone offset is applied, and the '' pair prints a
        // single apostrophe before the year.
        findViewById<CustomTextView>(R.id.tvDate).text = DateUtils.format(permit.shoppingDate , "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "EEE, MMM d, ''yy")
        findViewById<CustomTextView>(R.id.tvMallAddress).text = mall.addressDetail

        // Set QRCode Image
        if (permit.qrCode.isNotBlank()) {
            val qrCode = permit.qrCode
            // Skips a data-URI prefix such as "data:image/png;base64," by starting after the first
            // comma. With no comma, indexOf returns -1, so the start becomes 0 and the whole
            // string is decoded.
            val indexStart = qrCode.indexOf(",") + 1
            val rawQRCode = qrCode.substring(indexStart)
            val decodedString: ByteArray = Base64.decode(rawQRCode, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not an image, and
            // setImageBitmap(null) then leaves the ImageView empty. Text that is not valid base64
            // makes Base64.decode throw instead.
            val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            findViewById<ImageView>(R.id.ivQRCode).setImageBitmap(bitmap)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            // The save action does nothing beyond closing, exactly like the up button.
            R.id.action_save -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    // End region
}
