/*
 * Blocks on WorkManager's query for work with a given tag and returns true if any of it is RUNNING
 * or ENQUEUED. Blocked, finished or cancelled work counts as not scheduled. A query that fails or
 * is interrupted also yields false, so callers will schedule again.
 */
@file:JvmName("BaseWorkerKt")

package com.lorvolia.corona.domain.workers

import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.util.concurrent.ExecutionException

fun WorkManager.isAnyWorkScheduled(tag: String): Boolean {
    // Check whether worker has been
    // previously scheduled or not.
    val statuses = getWorkInfosByTag(tag)
    return try {
        var running = false
        val workInfoList: List<WorkInfo> = statuses.get()
        for (workInfo in workInfoList) {
            val state = workInfo.state
            running = running || state == WorkInfo.State.RUNNING
                    || state == WorkInfo.State.ENQUEUED
        }
        running
    } catch (e: ExecutionException) {
        e.printStackTrace()
        false
    } catch (e: InterruptedException) {
        e.printStackTrace()
        false
    }
}
