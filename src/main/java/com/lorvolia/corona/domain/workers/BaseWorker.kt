/*
 * A base class for the app's workers that gives each one the BLEManager instance obtained from the
 * worker's context.
 */
package com.lorvolia.corona.domain.workers

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.lorvolia.smart.ble.domain.helpers.BLEManager

abstract class BaseWorker( appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {


    val bleManager = BLEManager.getInstance(appContext)

}
