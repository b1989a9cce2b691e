package com.calrilin.aod

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.roundToInt

/** Weather and Updater against the stand-ins in stubs/, reached through stubs/hosts (surefire's argLine). */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    companion object {
        /**
         * Every process started by launch, all destroyed after the class.
         */
        private val servers = ArrayList<Process>()

        /**
         * Runs a stub source file with this JVM's java launcher and blocks until it prints a line
         * containing ready; stderr is merged into stdout, and end of output before ready fails the
         * class.
         */
        private fun launch(vararg args: String) {
            val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", *args)
                .redirectErrorStream(true).start()
            servers.add(p)
            val out = p.inputStream.bufferedReader()
            while (true) {
                val line = out.readLine() ?: throw AssertionError("stand-in ${args[0]} did not start")
                if ("ready" in line) break
            }
        }

        @BeforeClass @JvmStatic fun startServers() {
            launch("stubs/WeatherServer.java", "127.0.0.2", "target/stubs")
            File("target/stubs/update").mkdirs()
            // Started only after the weather server printed ready, so it loads the certificate
            // files that server already made in target/stubs.
            launch("stubs/UpdateServer.java", "target/stubs/update", "127.0.0.3", "target/stubs")
        }

        @AfterClass @JvmStatic fun stopServers() = servers.forEach { it.destroy() }
    }

    /** Inside the sandbox, where Robolectric's Conscrypt provider comes first and the JDK's TLS can't start. */
    @Before fun trustTheStandIns() {
        // stub-trust.p12 is written by the stub servers as they start, so this depends on
        // startServers having run.
        val trust = KeyStore.getInstance("PKCS12")
        File("target/stubs/stub-trust.p12").inputStream().use { trust.load(it, "changeit".toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }

    /**
     * Up to 400 rounds of 50 ms, about 20 seconds: each round first runs pending main-looper
     * tasks, so callbacks posted by background work run, then tests the condition.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * A forecast row is taken to be a LinearLayout of exactly four TextViews; the test reads the
     * third as the day's maximum.
     */
    private fun rows(v: View): List<LinearLayout> = when {
        v is LinearLayout && v.childCount == 4 && (0 until 4).all { v.getChildAt(it) is TextView } -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { rows(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Sets a private static field by reflection, so a value left by an earlier call or test does
     * not change this one.
     */
    private fun resetStatic(cls: Class<*>, name: String, value: Any?) =
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    @Test fun theForecastOfEachCityIsFetchedAndShown() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = Prefs(act)
        val cities = listOf("تهران" to "تهران", "خراسان رضوی" to "مشهد").map { Cities.find(act, it.first, it.second)!! }
        val shown = ArrayList<List<Weather.Day>>()
        for (city in cities) {
            val name = city.name
            prefs.setCity(city)
            resetStatic(Weather::class.java, "lastTry", 0L)
            Weather.get(act, city.lat, city.lon)
            waitFor("the forecast of $name") { Weather.forecast(act, city.lat, city.lon).isNotEmpty() }
            val days = Weather.forecast(act, city.lat, city.lon)
            assertEquals(7, days.size)
            Weather.showDialog(act)
            val root = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
            assertTrue(texts(root).any { name in it && "آب‌وهوای" in it })
            assertTrue(texts(root).any { it.startsWith("اکنون:") })
            // Each shown maximum must be the day's max rounded to a whole number, in Persian
            // digits, with a degree sign; 27.6 shows as ۲۸°.
            assertEquals(days.map { Persian.digits(it.max.roundToInt().toString()) + "°" },
                rows(root).map { (it.getChildAt(2) as TextView).text.toString() })
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            shown.add(days)
        }
        // With the second city saved, the first city's coordinates must give no forecast, and the
        // two cities' forecasts must differ.
        assertTrue(Weather.forecast(act, cities[0].lat, cities[0].lon).isEmpty())
        assertNotEquals(shown[0], shown[1])
    }

    @Test fun aManualCheckReadsTheServedVersion() {
        resetStatic(Updater::class.java, "checking", false)
        resetStatic(Updater::class.java, "offerDialog", null)
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val json = File("target/stubs/update/aod.json")
        // Toasts are cleared and the latest dialog remembered, so the wait ends only on the
        // up-to-date toast or a dialog newer than before.
        fun check() {
            ShadowToast.reset()
            val before = ShadowAlertDialog.getLatestAlertDialog()
            Updater.check(act, manual = true)
            waitFor("the check's answer") {
                ShadowToast.getTextOfLatestToast() == "نسخهٔ شما به‌روز است ✓" ||
                    ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before }
            }
        }
        json.writeText("""{"version_code":1,"version_name":"1.0","apk":"aod.apk","notes":""}""")
        check()
        assertEquals("نسخهٔ شما به‌روز است ✓", ShadowToast.getTextOfLatestToast())

        json.writeText("{version_code:")
        check()
        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowMessage(error).contains("فایل aod.json روی سرور خراب است"))
        error.dismiss()

        // With version_code 2, where 1 was answered up to date, the check must open the update
        // offer naming 1.1 in Persian digits.
        json.writeText("""{"version_code":2,"version_name":"1.1","apk":"aod.apk","notes":"تازه"}""")
        check()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(offer)
        assertEquals("⬆ به‌روزرسانی", shadowOf(offer).title.toString())
        assertTrue(shadowMessage(offer).contains("۱.۱"))
    }

    private fun shadowMessage(d: android.app.AlertDialog) =
        shadowOf(d).message.toString()
}
