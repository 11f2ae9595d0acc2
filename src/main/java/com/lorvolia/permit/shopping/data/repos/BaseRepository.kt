/*
 * Captures the session access token once, whenever a repository is constructed.
 */
package com.lorvolia.permit.shopping.data.repos

import com.lorvolia.permit.shopping.app.ShoppingPermitAppController

open class BaseRepository {

    val token: String = ShoppingPermitAppController.instance.sessionAccessToken
}
