/*
 * Feeds recognised text lines straight to the static parsers of the passport and Emirates ID
 * scanners, with no camera or activity involved. It then checks the fields they fill into
 * PassportInfo and EmiratesInfo.
 */
package com.lorvolia.docs.scans

import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.domain.models.PassportInfo
import com.lorvolia.docs.scans.presentation.activities.EIdScanningActivity
import com.lorvolia.docs.scans.presentation.activities.PassportScanningActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentReadingTest {
    /**
     * A plain text line comes before the two machine-readable lines, and readMrz has to pass over
     * it.
     */
    private val mrz = listOf(
        "PASSPORT",
        "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
        "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
    )

    @Test
    fun mrzGivesNamesNumberNationalityAndExpiry() {
        val info = PassportInfo()
        PassportScanningActivity.readMrz(mrz, info)
        assertEquals("ANNA MARIA ERIKSSON", info.fullName)
        assertEquals("ANNA", info.firstName)
        assertEquals("ERIKSSON", info.lastName)
        assertEquals("L898902C3", info.passportNumber)
        assertEquals("UTO", info.nationality)
        // The expiry 120415 is read as year, month and day and written as 15/04/2012.
        assertEquals("15/04/2012", info.expiration)
    }

    @Test
    fun mrzFieldWithWrongCheckDigitOrNoMrzStaysEmpty() {
        val info = PassportInfo()
        // One digit is changed in the document number's check pair and one in the expiry's, so
        // only those two fields stay empty while the nationality is still read.
        PassportScanningActivity.readMrz(listOf(mrz[1], mrz[2].replace("C36", "C35").replace("1204159", "1204158")), info)
        assertEquals("", info.passportNumber)
        assertEquals("", info.expiration)
        assertEquals("UTO", info.nationality)

        val nothing = PassportInfo()
        // With the first line one character short, nothing is taken as a machine-readable zone.
        PassportScanningActivity.readMrz(listOf(mrz[1].dropLast(1), mrz[2]), nothing)
        assertEquals(true, nothing.notFoundAnything())
    }

    @Test
    fun emiratesIdTextGivesNumberNamesAndDates() {
        val info = EmiratesInfo()
        EIdScanningActivity.readEmiratesId(
            listOf("784 1990 1234567 1", "Name: Ali Bin Saleh", "Nationality: India", "Sex: male",
                "Date of Birth: 05/03/1990", "Expiry Date: 01/01/2030 "), info
        )
        // The spaces in the number become dashes, "male" becomes "M", and the trailing space after
        // the expiry date is dropped.
        assertEquals("784-1990-1234567-1", info.idNumber)
        assertEquals(listOf("Ali", "Bin", "Saleh"), listOf(info.firstName, info.middleName, info.lastName))
        assertEquals(listOf("India", "M", "05/03/1990", "01/01/2030"),
            listOf(info.nationality, info.gender, info.dateOfBirth, info.expiration))
    }
}
