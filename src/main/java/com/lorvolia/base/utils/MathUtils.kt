package com.lorvolia.base.utils

import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow

object MathUtils {

    /** Short form of a count: 950, 1.2K, 3.4M, 1.0G. */
    fun withSuffix(count: Long): String {
        if (count < 1000) return count.toString()
        // exp counts the groups of three digits. 1,234,567 gives 2, which prints "1.2M".
        val exp = (ln(count.toDouble()) / ln(1000.0)).toInt()
        return String.format(Locale.ENGLISH, "%.1f%c", count / 1000.0.pow(exp), "KMGTPE"[exp - 1])
    }

    fun withSuffix(count: Int): String = withSuffix(count.toLong())

    /**
     * The fraction is dropped before formatting, so 999.9 prints "999".
     */
    fun withSuffix(count: Float): String = withSuffix(count.toLong())
}
