/*
 * Carries a page of app version records plus their total count.
 */
package com.lorvolia.base.domain.responses

import com.lorvolia.base.domain.models.AppVersion

data class AppVersionResponse(
        val appVersion: List<AppVersion>,
        val total: Int
)
