/*
 * Empty open base class, with no members, that the request repositories extend.
 */
package com.lorvolia.move.request.data.repos

open class BaseRepository()
