/*
 * Formats a minute offset for a slider label, with special wording for zero.
 */
package com.calrilin.aod

internal object MinutesLabel : (Int) -> String {
    override fun invoke(m: Int): String =
        // 0 means exactly at sunrise; otherwise the minutes in Persian digits.
        if (m == 0) "سر وقت طلوع" else Persian.digits(m.toString()) + " دقیقه"
}
