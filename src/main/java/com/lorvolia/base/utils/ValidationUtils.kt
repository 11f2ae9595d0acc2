package com.lorvolia.base.utils

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

object ValidationUtils {

    /**
     * matches() requires the whole string: 784, then 4, 7 and 1 digits, joined by hyphens.
     */
    private val EMIRATES_ID = Regex("784-[0-9]{4}-[0-9]{7}-[0-9]")

    /** True when the trimmed text has at least minLength characters; otherwise shows error on the field. */
    fun isValidInput(editText: EditText, error: String, minLength: Int = 1): Boolean {
        // Whitespace-only text counts as empty.
        if (editText.text.toString().trim().length >= minLength) {
            editText.error = null
            return true
        }
        // Each failing field takes focus, so after several checks the last failing one has it.
        setError(editText, error)
        return false
    }

    /** Same check for a field inside a TextInputLayout, which shows "<label>" as its error. */
    fun isValidInput(editText: EditText, inputLayout: TextInputLayout, label: String): Boolean {
        val valid = editText.text.toString().trim().isNotEmpty()
        // A valid field has its error cleared.
        inputLayout.error = if (valid) null else label
        if (!valid) editText.requestFocus()
        return valid
    }

    fun setError(editText: EditText, message: String) {
        editText.error = message
        editText.requestFocus()
    }

    /** An Emirates ID in its printed form 784-NNNN-NNNNNNN-N. */
    fun isValidEmiratesId(id: String): Boolean = EMIRATES_ID.matches(id)
}
