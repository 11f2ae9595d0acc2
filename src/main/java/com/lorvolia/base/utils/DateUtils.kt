package com.lorvolia.base.utils

import androidx.fragment.app.FragmentManager
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DateUtils {

    private const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    private fun formatter(pattern: String, locale: Locale = Locale.getDefault(), utc: Boolean = false) =
        SimpleDateFormat(pattern, locale).apply { if (utc) timeZone = TimeZone.getTimeZone("UTC") }

    fun format(date: Date, outFormat: String, locale: Locale = Locale.getDefault()): String =
        formatter(outFormat, locale).format(date)

    fun format(time: Long, outFormat: String): String = format(Date(time), outFormat)

    /**
     * Re-formats a date text from consTime to outFormat; "" when it does not parse. With utc both
     * sides are taken in UTC, so "05/03/1990" becomes "1990-03-05T00:00:00.000Z" in any time zone.
     */
    fun format(date: String?, consTime: String, outFormat: String, utc: Boolean = false): String {
        if (date.isNullOrEmpty()) return ""
        return try {
            val parsed = formatter(consTime, Locale.ENGLISH, utc).parse(date) ?: return ""
            formatter(outFormat, Locale.getDefault(), utc).format(parsed)
        } catch (e: ParseException) {
            ""
        }
    }

    /** Shows a date picker; the picked day arrives as UTC midnight in milliseconds. */
    fun datePicker(
        supportFragmentManager: FragmentManager,
        validator: CalendarConstraints.DateValidator? = null,
        tag: String? = null,
        onDateSelected: (Long) -> Unit
    ) {
        val builder = MaterialDatePicker.Builder.datePicker()
        validator?.let { builder.setCalendarConstraints(CalendarConstraints.Builder().setValidator(it).build()) }
        val picker = builder.build()
        picker.addOnPositiveButtonClickListener { onDateSelected(it) }
        picker.show(supportFragmentManager, tag ?: "DatePicker")
    }

    /** Day, month and year of a UTC date in milliseconds, in that order, through a printf pattern. */
    fun getFormattedDate(date: Long, format: String = "%02d/%02d/%d"): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = date }
        return String.format(
            Locale.ENGLISH, format,
            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)
        )
    }

    /** Whole years from an ISO date of birth to today; 0 when there is none. */
    fun getAge(birthDate: String?): Int {
        val birth = Calendar.getInstance().apply { time = toDate(birthDate) }
        val today = Calendar.getInstance()
        if (birthDate.isNullOrEmpty() || birth.after(today)) return 0
        var age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) age--
        return age
    }

    /** Milliseconds of a "yyyy-MM-dd" day; 0 when it does not parse. */
    fun getTimestamp(date: String): Long = try {
        formatter("yyyy-MM-dd", Locale.ENGLISH).parse(date)?.time ?: 0L
    } catch (e: ParseException) {
        0L
    }

    /** Seconds of a "dd/MM/yyyy" day; 0 when it does not parse. */
    fun getTimestampInSeconds(date: String): Long = try {
        (formatter("dd/MM/yyyy", Locale.ENGLISH).parse(date)?.time ?: 0L) / 1000
    } catch (e: ParseException) {
        0L
    }

    /** The server's ISO UTC time as a Date; now when it is missing or does not parse. */
    fun toDate(date: String?): Date = try {
        date?.let { formatter(ISO_FORMAT, Locale.ENGLISH, true).parse(it) } ?: Date()
    } catch (e: ParseException) {
        Date()
    }

    /** "days,hours,minutes" from one date to the other, two digits each, never negative. */
    fun getDifference(from: Date, to: Date): String {
        val millis = maxOf(0L, to.time - from.time)
        return String.format(
            Locale.ENGLISH, "%02d,%02d,%02d",
            TimeUnit.MILLISECONDS.toDays(millis),
            TimeUnit.MILLISECONDS.toHours(millis) % 24,
            TimeUnit.MILLISECONDS.toMinutes(millis) % 60
        )
    }
}
