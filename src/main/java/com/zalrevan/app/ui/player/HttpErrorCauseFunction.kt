/*
 * Returns a throwable's cause, or null when it is absent or self-referencing.
 */
package com.zalrevan.app.ui.player

internal object HttpErrorCauseFunction : Function1<Throwable, Throwable?> {
    override fun invoke(throwable: Throwable): Throwable? =
        throwable.cause.takeUnless { it == null || it === throwable }
}
