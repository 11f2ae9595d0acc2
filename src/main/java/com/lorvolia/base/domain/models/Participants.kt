/*
 * Wraps a single participant count as an immutable value with generated equality.
 */
package com.lorvolia.base.domain.models

data class Participants(val participants: Int)
