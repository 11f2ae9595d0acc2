/*
 * Function form of messageResValue, returning the same string resource id.
 */
package com.lorvolia.base.utils.extensions

import androidx.annotation.StringRes

@StringRes
fun Throwable.getMessageResValue(): Int = messageResValue
