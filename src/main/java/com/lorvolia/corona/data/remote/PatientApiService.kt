/*
 * Declares a service interface that has no endpoint methods.
 */
package com.lorvolia.corona.data.remote

interface PatientApiService {
}
