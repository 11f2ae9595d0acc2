/*
 * Wraps the list of Source items that a response returns under "sources".
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.Source

class SourceResponse(val sources: ArrayList<Source>)
