/*
 * Gives an answer two values: yes or no.
 */
package com.lorvolia.base.domain.models

enum class Answer {
    yes, no
}
