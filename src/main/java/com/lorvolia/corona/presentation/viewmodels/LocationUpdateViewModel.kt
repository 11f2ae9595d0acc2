/*
 * Lets the UI start and stop location updates by delegating to a LocationRepository, and passes on
 * that repository's LiveData showing whether updates are running.
 */
package com.lorvolia.corona.presentation.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.lorvolia.corona.data.repos.LocationRepository

import java.util.concurrent.Executors

class LocationUpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val locationRepository: LocationRepository
    val receivingLocationUpdates: LiveData<Boolean>

    init {
        // The application context outlives any activity, so the repository is never handed a
        // shorter-lived context; each construction also creates a new single-thread executor for
        // getInstance.
        val appContext = application.applicationContext
        val executorService = Executors.newSingleThreadExecutor()
        locationRepository = LocationRepository.getInstance(appContext, executorService)
        receivingLocationUpdates = locationRepository.receivingLocationUpdates
    }

    fun startLocationUpdates() {
        locationRepository.startLocationUpdates()
    }

    fun stopLocationUpdates() {
        locationRepository.stopLocationUpdates()
    }
}
