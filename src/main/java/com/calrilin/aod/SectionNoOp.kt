/*
 * Supplies a callback that ignores a section's open or close state.
 */
package com.calrilin.aod

/** No-op callback for a section's open/close toggle. */
internal object SectionNoOp : (Boolean) -> Unit {
    override fun invoke(open: Boolean) = Unit
}
