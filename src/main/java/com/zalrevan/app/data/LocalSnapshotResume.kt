/*
 * Calls localSnapshot with a null first argument and false.
 */
package com.zalrevan.app.data

private suspend fun ContentRepository.localSnapshotResume() =
    localSnapshot(null, false)
