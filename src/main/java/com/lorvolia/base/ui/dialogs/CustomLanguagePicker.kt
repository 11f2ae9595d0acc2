/*
 * Shows a non-cancelable list dialog of languages read from two string-array resources and reports
 * the language code at the tapped position to a listener. The factory methods set the theme, the
 * title flag and an optional calling fragment on a new instance before it is shown. onAttach then
 * picks the listener, preferring that calling fragment over the host context. onCreate loads the
 * arrays that onCreateDialog later indexes.
 */
package com.lorvolia.base.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lorvolia.base.R

class CustomLanguagePicker : DialogFragment() {
    private var mListener: LanguageSelectionListener? = null
    private var themeResId = 0

    /** Whether the dialog shows its "change language" title above the list. */
    private var showTitle = true

    private var fragment: Fragment? = null

    /**
     * The display names here and the codes in languageValues are matched by index, so both
     * resource arrays must list languages in the same order and have the same length.
     */
    private lateinit var languages: Array<String>
    private lateinit var languageValues: Array<String>

    interface LanguageSelectionListener {
        fun onLanguageSelected(selectedLocale: String)
    }

    @Throws(ClassCastException::class)
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The calling fragment, when set, wins over the host; a target that does not implement the
        // interface makes the cast fail, and that failure is rethrown with a clearer message.
        mListener = try {
            if (fragment != null) {
                fragment as LanguageSelectionListener
            } else {
                context as LanguageSelectionListener
            }
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "You must implement LanguageSelectionListener"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        languages = resources.getStringArray(R.array.array_languages)
        languageValues = resources.getStringArray(R.array.array_languages_codes)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity: FragmentActivity
        activity = getActivity()!!
        val mBuilder: AlertDialog.Builder = AlertDialog.Builder(activity, themeResId)

        // Back presses and outside taps cannot dismiss the dialog, so it closes only when a list
        // item is tapped.
        mBuilder.setCancelable(false)
        if (showTitle) mBuilder.setTitle(R.string.lbl_change_language)
        // `which` is the tapped row; for example, tapping the third name sends languageValues[2].
        mBuilder.setItems(languages, DialogInterface.OnClickListener {
                    _,which ->
                val selectedLocale = languageValues[which]

                if(mListener != null) {
                    mListener!!.onLanguageSelected(selectedLocale)
                } else {
                    Log.e("TAG", "mListener is null, see attachment")
                }
            })
        return mBuilder.create()
    }

    companion object {
        fun newInstance(themeResId: Int): CustomLanguagePicker {
            val fragment = CustomLanguagePicker()
            fragment.themeResId = themeResId

            return fragment
        }

        fun newInstance(themeResId: Int, callingFragment: Fragment): CustomLanguagePicker {
            val fragment = newInstance(themeResId)
            fragment.fragment = callingFragment

            return fragment
        }

        /**
         * This overload leaves themeResId at 0, so the builder uses the activity's default alert
         * dialog theme.
         */
        fun newInstance(showTitle: Boolean): CustomLanguagePicker =
            CustomLanguagePicker().also { it.showTitle = showTitle }

        fun newInstance(callingFragment: Fragment, showTitle: Boolean): CustomLanguagePicker =
            newInstance(showTitle).also { it.fragment = callingFragment }
    }
}
