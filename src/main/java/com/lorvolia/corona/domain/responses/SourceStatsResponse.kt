/*
 * Wraps the list of SourceStats items that a response returns under "sources".
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.SourceStats

class SourceStatsResponse(val sources: ArrayList<SourceStats>)
