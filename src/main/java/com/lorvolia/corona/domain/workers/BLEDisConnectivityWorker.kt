/*
 * A one-time job that runs about ten seconds after a BLE disconnection, once a network is
 * connected. If the BLE manager still reports no established connection, it reads the stored user
 * id and posts a geofence log tagged with the BLE OS type through LocationRepository.
 * startOneTimeWorkRequest checks the tag, so repeated disconnects while a job is pending or
 * running don't queue another one.
 */
package com.lorvolia.corona.domain.workers

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.repos.LocationRepository
import com.lorvolia.corona.domain.enums.OSType

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BLEDisConnectivityWorker(val appContext: Context, workerParams: WorkerParameters) :
    BaseWorker(appContext, workerParams) {

    override fun doWork(): Result {
        Log.i("Worker", "One Time doWork")

        // If the device reconnected during the delay, nothing is posted.
        if (!bleManager.isConnectionEstablished) {
            // When no user id has been stored, the empty default is sent as is.
            val userId = AppController.getInstance()
                .getPrefs("UserId", "")
            // OSType.Ble.name is "Ble", which becomes "ble". Using Locale.ENGLISH keeps this
            // lowercasing from depending on the device's language settings.
            LocationRepository.getInstance(appContext, Executors.newSingleThreadExecutor())
                .postGeoFenceLogs(userId,OSType.Ble.name.lowercase(Locale.ENGLISH))
        }

        return Result.success()
    }

    companion object {
        private const val TAG_WORKER_ONE_TIME = "OneTimeWorker"

        fun startOneTimeWorkRequest(appContext: Context) {

            val workManager = WorkManager.getInstance(appContext)

            if (workManager.isAnyWorkScheduled(TAG_WORKER_ONE_TIME)) {
                Log.d(
                    "Worker",
                    "Already Scheduled One Time Job after 10 seconds"
                )
                return
            }

            Log.d(
                "Worker",
                "Scheduled One Time Job after 10 seconds of dis-connectivity"
            )

            val mConstraintsBuilder = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)

            val mConstraints = mConstraintsBuilder.build()
            val mWorkRequestBuilder =
                OneTimeWorkRequest.Builder(BLEDisConnectivityWorker::class.java)
            val mWorkRequest: OneTimeWorkRequest = mWorkRequestBuilder
                .setConstraints(mConstraints)
                .setInitialDelay(10, TimeUnit.SECONDS)
                .addTag(TAG_WORKER_ONE_TIME)
                .build()

            WorkManager.getInstance(appContext).enqueue(mWorkRequest)
        }

    }
}
