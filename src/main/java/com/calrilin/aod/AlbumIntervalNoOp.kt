/*
 * Supplies a callback that does nothing when the album interval changes.
 */
package com.calrilin.aod

/** No-op callback for the album interval control. */
internal object AlbumIntervalNoOp : () -> Unit {
    override fun invoke() = Unit
}
