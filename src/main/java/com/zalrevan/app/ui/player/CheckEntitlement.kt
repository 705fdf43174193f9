/*
 * Suspends while PlaybackEntitlement.check evaluates the request, then returns its
 * PlaybackAuthorization unchanged.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.ui.trial.PlaybackAuthorization
import com.zalrevan.app.ui.trial.PlaybackAuthorizationRequest
import com.zalrevan.app.ui.trial.PlaybackEntitlement

internal suspend fun checkEntitlement(request: PlaybackAuthorizationRequest): PlaybackAuthorization {
    return PlaybackEntitlement.check(request)
}
