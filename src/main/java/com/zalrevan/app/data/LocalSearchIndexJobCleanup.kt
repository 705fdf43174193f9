/*
 * Completion handler that removes this job from localSearchIndexJobs whatever the outcome;
 * remove(key, job) keeps a newer job stored under the same key.
 */
package com.zalrevan.app.data

import kotlinx.coroutines.Job

private class LocalSearchIndexJobCleanup(
    private val key: String,
    private val job: Job
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        ContentRepository.localSearchIndexJobs.remove(key, job)
    }
}
