/*
 * A periodic background job that, on each run, asks the shared BLE manager to reconnect the last
 * device. If that device disconnects, it schedules the delayed one-time check in
 * BLEDisConnectivityWorker. startPeriodicWorkRequest enqueues the job only when no work with its
 * tag is already enqueued or running, and the job requires a connected network. doWork reports
 * success immediately, without waiting for any connection callback.
 */
package com.lorvolia.corona.domain.workers

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lorvolia.smart.ble.domain.helpers.BLEConnectionCallbacks
import com.lorvolia.smart.ble.domain.models.BLEDevice

import java.util.concurrent.TimeUnit

class BLEConnectivityWorker(val appContext: Context, workerParams: WorkerParameters) :
    BaseWorker(appContext, workerParams) {
    override fun doWork(): Result {

        Log.i("Worker", "Periodic doWork")
        // These callbacks can fire after doWork has already returned. Only a disconnection
        // triggers further work; connection and failure are ignored.
        bleManager.autoConnectLastBLEDevice(object:BLEConnectionCallbacks{
            override fun onDeviceConnected(bleDevice: BLEDevice?) {

            }

            override fun onDeviceDisconnected(bleDevice: BLEDevice?) {
                BLEDisConnectivityWorker.startOneTimeWorkRequest(appContext)
            }

            override fun onDeviceConnectionFailure(bleDevice: BLEDevice?) {

            }
        })

        return Result.success()
        //indicate whether the work finished successfully with the Result
    }

    companion object {
        const val TAG_WORKER_PERIODIC = "PeriodicWorker"

        fun startPeriodicWorkRequest(appContext: Context) {

            val workManager = WorkManager.getInstance(appContext)

            // The tag check makes repeated calls, for example one on every app start, a no-op
            // while the job exists.
            if (workManager.isAnyWorkScheduled(TAG_WORKER_PERIODIC)) {
                Log.d("Worker", "Periodic Job Was Scheduled already")
                return
            }

            Log.d(
                "Worker",
                "Scheduled Periodic Job after every 15 minutes to check connectivity"
            )

            val mConstraintsBuilder = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)

            val mConstraints = mConstraintsBuilder.build()
            // WorkManager raises any periodic interval below its 15-minute minimum to that
            // minimum, so the 2 minutes requested here effectively run every 15 minutes, as the
            // log above states.
            val mWorkRequestBuilder = PeriodicWorkRequest.Builder(
                BLEConnectivityWorker::class.java, 2, TimeUnit.MINUTES
            )
            val mWorkRequest: PeriodicWorkRequest = mWorkRequestBuilder
                .setConstraints(mConstraints)
                .addTag(TAG_WORKER_PERIODIC)
                .build()

            WorkManager.getInstance(appContext).enqueue(mWorkRequest)
        }

    }
}
