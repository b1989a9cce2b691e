/*
 * Robolectric tests of SettingsActivity started from an intent carrying at most one boolean extra.
 * They check which section headers each extra leaves in settingsRoot, that a checkbox writes Prefs
 * and survives refresh, that a city search fills a spinner whose pick is saved, that a font file
 * returned from the picker takes effect, and that an unreadable album file gives a toast.
 */
package com.calrilin.aod

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The extra named is put as true; null means a plain intent, which must show all four
     * sections.
     */
    private fun start(extra: String? = null) = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent().apply { if (extra != null) putExtra(extra, true) }).setup().get()

    /**
     * Returns the views themselves, Buttons and CheckBoxes included since both are TextViews, so
     * tests can click them or read hint and checked state.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v)
        else -> emptyList()
    }

    private fun labels(a: SettingsActivity) = texts(a.settingsRoot!!).map { it.text.toString() }

    @Test fun extrasChooseTheSections() {
        assertTrue(labels(start()).containsAll(listOf("▾ ساعت", "▾ شهر و اذان", "▾ آلبوم", "▾ دیگر")))
        val adhan = labels(start("adhan_only"))
        assertTrue("▾ شهر و اذان" in adhan && "▾ ساعت" !in adhan && "▾ آلبوم" !in adhan)
        val album = labels(start("album_only"))
        assertTrue("▾ آلبوم" in album && "▾ شهر و اذان" !in album && "▾ دیگر" !in album)
    }

    @Test fun aControlStoresItsValueAndRefreshShowsIt() {
        val a = start()
        val box = texts(a.settingsRoot!!).first { it.text == "۲۴ ساعته" } as CheckBox
        // A click toggles the box, so it must have started checked for h24 to end false.
        box.performClick()
        assertFalse(a.prefs.h24)
        a.refresh()
        assertFalse((texts(a.settingsRoot!!).first { it.text == "۲۴ ساعته" } as CheckBox).isChecked)
    }

    @Test fun searchingAndPickingACitySavesIt() {
        val a = start("adhan_only")
        val search = texts(a.settingsRoot!!).first { it.hint == "جست‌وجوی شهر" }
        // The test then finds the spinner whose last item is the typed name, and selecting that
        // position must save the city with its province.
        search.setText("شیراز")
        val spinner = a.settingsRoot!!.let { root ->
            fun find(v: View): android.widget.Spinner? = when (v) {
                is android.widget.Spinner -> if (v.adapter.count > 0 && v.adapter.getItem(v.adapter.count - 1) == "شیراز") v else null
                is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                else -> null
            }
            find(root)!!
        }
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, spinner.adapter.count - 1, 0)
        assertEquals("شیراز", a.prefs.location().name)
        assertEquals("فارس", a.prefs.location().province)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aFontPickedFromAFileIsUsedAtOnce() {
        val a = start()
        assertNull(AppTextFont.get(a)) // "imported" is the default, and no file is there yet
        val font = File(a.cacheDir, "picked.ttf")
        a.assets.open("fonts/mitra_bold.ttf").use { input -> font.outputStream().use { input.copyTo(it) } }
        texts(a.settingsRoot!!).first { it is Button && it.text == "قلم از فایل" }.performClick()
        // The click must have started an activity for result; its intent is answered with
        // RESULT_OK and a file Uri to a bundled font copied into the cache, after which
        // AppTextFont.get must return a font.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(font)))
        assertNotNull(AppTextFont.get(a))
    }

    @Test fun anUnreadableAlbumFileSaysSo() {
        RestoreAlbumResult(start("album_only"))(0)
        assertEquals("فایل آلبوم قابل خواندن نیست", ShadowToast.getTextOfLatestToast())
    }
}
