/*
 * Robolectric tests of the solar calendar screen, the fixed-date occasion lookup and the three
 * guide variants, reading each screen as a flat list of TextView texts in tree order.
 */
package com.calrilin.aod

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Collects every TextView's text in preorder, a view's own text before its children's, so
     * first() is the topmost text.
     */
    private fun texts(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test
    fun solarCalendarShowsThisMonthAndItsReminder() {
        val today = LocalDate.now()
        // A reminder saved for today must appear on the month page, whose title is checked as the
        // Jalali month name plus the year in Persian digits.
        CalendarReminders.save(app, CalendarReminders.Entry("r", today, "خرید نان", 1439, 1))
        val activity = Robolectric.buildActivity(SolarCalendarActivity::class.java).setup().get()
        val shown = texts(activity.window.decorView)
        val (y, m, _) = Persian.toJalali(today.year, today.monthValue, today.dayOfMonth).toList()
        assertTrue(shown.contains(Persian.months[m - 1] + " " + Persian.digits(y.toString())))
        assertTrue(shown.any { it.contains("خرید نان") })
    }

    @Test
    fun hijriBirthdaysAreNotPinnedToSolarDays() {
        // Jalali 1403/2/9, 2/19 and 5/6 fall on Hijri 10/19, 10/29 and 1/21, which the Hijri table leaves empty.
        assertEquals(listOf("روز شوراها"), SolarOccasions.on(LocalDate.of(2024, 4, 28), 0))
        assertEquals(listOf("روز اسناد ملی"), SolarOccasions.on(LocalDate.of(2024, 5, 8), 0))
        assertEquals(listOf("روز ترویج آموزش های فنی و حرفه\u200cای"), SolarOccasions.on(LocalDate.of(2024, 7, 27), 0))
    }

    @Test
    fun guideStartsWithEachKind() {
        // Each kind starts its own activity through EXTRA_KIND, and the first text on each screen
        // must be that kind's title.
        val titles = listOf(GuideActivity.KIND_NIGHT, GuideActivity.KIND_PARENTS, GuideActivity.KIND_AYAT).map { kind ->
            val intent = Intent(app, GuideActivity::class.java).putExtra(GuideActivity.EXTRA_KIND, kind)
            texts(Robolectric.buildActivity(GuideActivity::class.java, intent).setup().get().window.decorView).first()
        }
        assertEquals(listOf("🌙 راهنمای نماز شب", "🤲 راهنمای نماز والدین", "🌘 راهنمای نماز آیات"), titles)
    }
}
