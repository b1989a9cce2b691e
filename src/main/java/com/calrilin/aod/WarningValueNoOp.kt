/*
 * Supplies a callback that does nothing for the warning value control.
 */
package com.calrilin.aod

internal object WarningValueNoOp : () -> Unit {
    override fun invoke() = Unit
}
