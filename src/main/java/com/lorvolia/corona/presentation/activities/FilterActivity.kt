/*
 * Collects filter choices from four dropdowns, a date picker dialog and a chip group, and sends
 * them back as Intent extras to the activity that started this screen. Each listener in onCreate
 * writes only its own field. Apply sends those fields, not the widgets' text, so text typed
 * without picking an item from a list is not sent. Apply returns RESULT_OK with every field, Reset
 * clears the widgets and fields together, and Up or Back returns RESULT_CANCELED with no data.
 */
package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.ui.CustomAutoCompleteTextView
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.dialogs.ItemPickerDialog
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.Category
import com.lorvolia.corona.domain.models.Country
import com.lorvolia.corona.domain.models.Source
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Calendar
import java.util.Locale

class FilterActivity : AppBaseActivity() {
    /**
     * Each of these fields holds the value Apply will send, and null means no filter for that key.
     */
    private var language: String? = null
    private var title: String? = null
    private var countryId: String? = null
    private var categoryId: String? = null
    private var sourceId: String? = null
    private var priority: String? = null
    private var since: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)

        // Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // The custom title view is filled only when an action bar exists.
            findViewById<CustomTextView>(R.id.tvToolbarTitle).text = getString(R.string.lbl_filter)
        }

        val adapterLanguages: ArrayAdapter<CharSequence> = ArrayAdapter(
                this,
                R.layout.item_dropdown_textview,
                resources.getStringArray(R.array.array_languages)
        )
        findViewById<CustomAutoCompleteTextView>(R.id.acLanguage).setAdapter(adapterLanguages)
        findViewById<CustomAutoCompleteTextView>(R.id.acLanguage).setOnItemClickListener { parent, view, position, id ->
            val languagesCodes = resources.getStringArray(R.array.array_languages_codes)
            val languageNames = resources.getStringArray(R.array.array_languages)
            // The picked name's index in array_languages indexes the codes array in parallel, so both
            // arrays must keep the same order and length. Typing a language without picking one
            // from the list leaves the previous code in place.
            language = languagesCodes[languageNames.indexOf(adapterLanguages.getItem(position).toString())]
        }


        // Country
        val adapterCountry = ArrayAdapter(this, R.layout.item_dropdown_textview, AppController.countryList)
        findViewById<CustomAutoCompleteTextView>(R.id.acCountries).setAdapter(adapterCountry)
        // The dropdown items are the Country objects from AppController.countryList, so the cast
        // holds. Only the id is kept, not the text shown in the field.
        findViewById<CustomAutoCompleteTextView>(R.id.acCountries).setOnItemClickListener { parent, view, position, id ->
            val country = parent.adapter.getItem(position) as Country
            countryId = country.id
        }

        // Category
        val adapterCategory = ArrayAdapter(this, R.layout.item_dropdown_textview, AppController.categoryList)
        findViewById<CustomAutoCompleteTextView>(R.id.acCategories).setAdapter(adapterCategory)
        // Same pattern as countries, using AppController.categoryList. Only the picked Category's
        // id is stored.
        findViewById<CustomAutoCompleteTextView>(R.id.acCategories).setOnItemClickListener { parent, view, position, id ->
            val category = parent.adapter.getItem(position) as Category
            categoryId = category.id
        }

        // Source
        val adapterSource = ArrayAdapter(this, R.layout.item_dropdown_textview, AppController.sourceList)
        findViewById<CustomAutoCompleteTextView>(R.id.acSources).setAdapter(adapterSource)
        // Same pattern again with AppController.sourceList. Only the picked Source's id is stored.
        findViewById<CustomAutoCompleteTextView>(R.id.acSources).setOnItemClickListener { parent, view, position, id ->
            val source = parent.adapter.getItem(position) as Source
            sourceId = source.id
        }

        // Since
        findViewById<CustomEditText>(R.id.etSince).setOnClickListener { v: View? ->
            val othersValues = resources.getStringArray(R.array.array_since)
            val othersValuesInt = resources.getIntArray(R.array.array_since_values)
            val fragment = ItemPickerDialog.newInstance(getString(R.string.lbl_since), resources.getStringArray(R.array.array_since), R.style.AppCompatAlertDialogStyle)
            fragment.setSelectionListener(object : ItemPickerDialog.ItemPickerListener {
                override fun onSelected(dialog: DialogFragment, which: Int) {
                    findViewById<CustomEditText>(R.id.etSince).setText(othersValues[which])
                    // Index 0 counts as no limit and clears since. Any other index adds its day
                    // offset to today. For example, an offset of -7 gives the date seven days
                    // before today, formatted as dd/MM/yyyy.
                    since = if (which > 0) {
                        val endCal = Calendar.getInstance(Locale.ENGLISH)
                        endCal.add(Calendar.DATE, othersValuesInt[which])
                        val endDate = endCal.time
                        DateUtils.format(endDate, "dd/MM/yyyy")
                    } else {
                        null
                    }
                }

                // Dismissing or cancelling the dialog leaves both since and the field text
                // unchanged.
                override fun onDismiss(dialog: DialogInterface) {}

                override fun onCancel(dialog: DialogInterface) {}
            })
            fragment.show(supportFragmentManager, "SinceDialog")
        }


        // Priority
        val priorityValues = resources.getStringArray(R.array.array_priority_values)
        // Each chip's tag must hold an integer string that indexes array_priority_values, or toInt
        // throws.
        findViewById<ChipGroup>(R.id.chipsGroupPriority).setOnCheckedChangeListener { group: ChipGroup, checkedId: Int ->
            val chip = group.findViewById<Chip>(checkedId)
            // Priority is reset first, so when no chip is found for the id, as after clearCheck,
            // the priority ends up cleared.
            priority = null
            if (chip != null) {
                if (chip.isChecked) {
                    priority = priorityValues[chip.tag.toString().toInt()]
                }
            }
        }
    }

    /**
     * Every field is put, nulls included, so each key is present in the result. The activity then
     * returns RESULT_OK and closes.
     */
    fun btnApplyOnClick(view: View) {
        val intent = Intent()
        intent.putExtra("Language", language)
        intent.putExtra("Title", title)
        intent.putExtra("Country", countryId)
        intent.putExtra("Source", sourceId)
        intent.putExtra("Category", categoryId)
        intent.putExtra("Priority", priority)
        intent.putExtra("Since", since)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Up sets the cancelled result and finishes, and the item is still passed on to the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            cancelFilter()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every field and its stored value are cleared, so the screen shows what Apply will send.
     */
    private fun clearAllFilters() {
        // Calling clearCheck on the chip group also fires the priority listener, which sets
        // priority to null before the explicit reset below.
        findViewById<CustomAutoCompleteTextView>(R.id.acLanguage).setText("")
        findViewById<ChipGroup>(R.id.chipsGroupPriority).clearCheck()
        findViewById<CustomAutoCompleteTextView>(R.id.acCountries).setText("")
        findViewById<CustomAutoCompleteTextView>(R.id.acCategories).setText("")
        findViewById<CustomAutoCompleteTextView>(R.id.acSources).setText("")
        findViewById<CustomEditText>(R.id.etSince).setText("")
        language = null
        title = null
        countryId = null
        categoryId = null
        sourceId = null
        since = null
        priority = null
    }

    /**
     * No Intent is passed, so the caller receives RESULT_CANCELED without any extras.
     */
    private fun cancelFilter() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Back ends the screen with RESULT_CANCELED, just as the Up button does.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        cancelFilter()
    }

    /**
     * Reset only clears the choices, and the screen stays open until Apply, Up or Back.
     */
    fun btnResetOnClick(view: View) {
        clearAllFilters()
    }
}
