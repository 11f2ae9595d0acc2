/*
 * Wraps SharedPreferences by file name. Each call first opens the named file through prefs, then
 * writes one key with an editor or reads one key with a fallback. Writes go through apply, so they
 * return before the change reaches disk, while later reads in the same process already see it.
 */
package com.lorvolia.base.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes one named SharedPreferences file per module (Covid19.prefs, Scan.prefs, the
 * move and shopping files). Missing keys read as the given default, or "", 0 and an empty set.
 */
object PreferenceUtility {

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private fun prefs(context: Context, file: String): SharedPreferences =
        context.getSharedPreferences(file, Context.MODE_PRIVATE)

    /**
     * A null value removes the key, because SharedPreferences.Editor treats putString with null
     * like remove.
     */
    fun setPreference(context: Context, file: String, key: String, value: String?) =
        prefs(context, file).edit().putString(key, value).apply()

    fun setPreference(context: Context, file: String, key: String, value: MutableSet<String>) =
        prefs(context, file).edit().putStringSet(key, value).apply()

    fun setPreference(context: Context, file: String, key: String, value: Int) =
        prefs(context, file).edit().putInt(key, value).apply()

    fun setPreference(context: Context, file: String, key: String, value: Long) =
        prefs(context, file).edit().putLong(key, value).apply()

    fun setPreference(context: Context, file: String, key: String, value: Float) =
        prefs(context, file).edit().putFloat(key, value).apply()

    fun setPreference(context: Context, file: String, key: String, value: Boolean) =
        prefs(context, file).edit().putBoolean(key, value).apply()

    /**
     * The elvis makes the result non-null even if getString yields null. For example, with the
     * default "" a missing key reads as "".
     */
    fun getPreference(context: Context, file: String, key: String, defValue: String = ""): String =
        prefs(context, file).getString(key, defValue) ?: defValue

    /**
     * The defaults cover only missing keys. A key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    fun getIntPreference(context: Context, file: String, key: String, defValue: Int = 0): Int =
        prefs(context, file).getInt(key, defValue)

    fun getLongPreference(context: Context, file: String, key: String, defValue: Long = 0L): Long =
        prefs(context, file).getLong(key, defValue)

    fun getFloatPreference(context: Context, file: String, key: String, defValue: Float): Float =
        prefs(context, file).getFloat(key, defValue)

    fun getBoolPreference(context: Context, file: String, key: String, defValue: Boolean): Boolean =
        prefs(context, file).getBoolean(key, defValue)

    /**
     * The stored set is copied into a new mutable set, because the set SharedPreferences returns
     * must not be modified. A missing key gives a new empty set.
     */
    fun getMutableSetPreference(context: Context, file: String, key: String): MutableSet<String> =
        prefs(context, file).getStringSet(key, null)?.toMutableSet() ?: mutableSetOf()

    /**
     * Only this key is removed. The rest of the file stays.
     */
    fun removePreferences(context: Context, file: String, key: String) =
        prefs(context, file).edit().remove(key).apply()
}
