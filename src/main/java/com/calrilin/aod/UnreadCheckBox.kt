/*
 * Adds the checkbox for showing unread-message and call notifications, initialised from the
 * layout's showUnread flag, and returns it.
 */
package com.calrilin.aod

import android.widget.CheckBox
import android.widget.LinearLayout

internal class UnreadCheckBox(
    private val layout: CustomClockLayout,
    private val activity: AodActivity,
    private val content: LinearLayout
) : () -> CheckBox {
    override fun invoke(): CheckBox {
        return AodActivity.showCustomOptionsCheck(activity, content, "نمایش اعلان پیام\u200cهای نخوانده و تماس\u200cها", layout.showUnread)
    }
}
