/*
 * A no-argument callback that calls openSystemMirroring on the held PlayerActivity.
 */
package com.zalrevan.app.ui.player

internal class SystemMirroringAction(
    private val activity: PlayerActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.openSystemMirroring()
    }
}
