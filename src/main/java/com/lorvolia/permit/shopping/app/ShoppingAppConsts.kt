/*
 * Shared constants for the shopping permit app's preferences, request code and intent extras.
 */
package com.lorvolia.permit.shopping.app

object ShoppingAppConsts {

    const val APP_PREFS = "covid-19-shopping-request.prefs"
    const val REQ_CODE_PERMIT_REQUEST = 216
    const val EXTRAS_PERMIT = "Permit"
    const val EXTRAS_MALL = "Mall"

}
