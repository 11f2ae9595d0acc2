package com.lorvolia.base.utils.extensions

import android.util.Base64
import android.util.Patterns
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher

fun String?.isNotNullNorEmpty(): Boolean = !this.isNullOrEmpty()

/**
 * The JvmName avoids a clash with the extension above, which compiles to the same JVM signature.
 */
@JvmName("isNotNullNorEmptyText")
fun isNotNullNorEmpty(text: String?): Boolean = text.isNotNullNorEmpty()

/**
 * The query is dropped and case ignored: "a/Photo.JPG?x=1" gives "jpg". No dot gives "".
 */
private fun String.extension() = substringBefore('?').substringAfterLast('.', "").lowercase(Locale.ENGLISH)

fun String.isImage(): Boolean = extension() in setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

fun String.isVideo(): Boolean = extension() in setOf("mp4", "3gp", "mkv", "webm", "mov", "m3u8")

fun String.isValidUrl(): Boolean = Patterns.WEB_URL.matcher(this).matches()

/** Hides all but the last four characters, e.g. "784-1990-1234567-1" -> "**************67-1". */
fun String?.mask(): String = this?.let { "*".repeat(maxOf(0, it.length - 4)) + it.takeLast(4) } ?: ""

/**
 * All zeros become "", not "0".
 */
fun String.removeLeadingZeros(): String = trimStart('0')

/**
 * Encrypts the text with an RSA public key given in base64 (X.509), as base64. With the flag the
 * result has no line breaks.
 */
fun String.RSAencrypt(publicKeyBase64: String, noWrap: Boolean = false): String {
    val key = KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)))
    // PKCS#1 padding limits the input to the key size minus 11 bytes, 245 for a 2048-bit key.
    // Longer text throws.
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    // Without NO_WRAP the base64 output is broken into lines of 76 characters.
    return Base64.encodeToString(cipher.doFinal(toByteArray()), if (noWrap) Base64.NO_WRAP else Base64.DEFAULT)
}

/**
 * The block runs only on null, and nothing is returned.
 */
inline fun <T> T?.ifNull(block: () -> Unit) {
    if (this == null) block()
}
