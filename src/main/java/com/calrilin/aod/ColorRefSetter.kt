/*
 * Callback that stores a picked colour integer into a shared IntRef holder.
 */
package com.calrilin.aod

import kotlin.jvm.internal.Ref

internal class ColorRefSetter(
    private val background: Ref.IntRef
) : (Int) -> Unit {
    override fun invoke(element: Int) {
        background.element = element
    }
}
