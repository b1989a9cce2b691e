/*
 * Builds one scrolling, right-to-left guide screen entirely in code, with its title, body text and
 * web-search query all chosen from a string extra on the launching intent. onCreate reads the
 * light-settings preference first, because the theme has to be set before super.onCreate, and then
 * reuses that flag for every text and background color. The views are stacked in a vertical
 * LinearLayout in this order: title, body, search button, back button and credit line. The whole
 * column is then wrapped in a ScrollView, which becomes the content view.
 */
package com.calrilin.aod

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Static text guide screens for the night, ayat and parents prayers.
class GuideActivity : Activity() {

    companion object {
        /**
         * Key for the intent extra that onCreate reads. The KIND_ constants are its expected
         * values, and any other or missing value falls back to the night-prayer texts.
         */
        const val EXTRA_KIND = "kind"
        const val KIND_NIGHT = "night"
        const val KIND_PARENTS = "parents"
        const val KIND_AYAT = "ayat"

        /**
         * Night-prayer body, shown for KIND_NIGHT and for any unrecognised kind. trim() strips the
         * leading and trailing newlines that the raw string picks up from its delimiters.
         */
        val NIGHT = """
نماز شب ۱۱ رکعت است و مانند نماز صبح، دو رکعت دو رکعت خوانده می‌شود.

⏰ وقت: از نیمه‌شب شرعی تا اذان صبح؛ بهترین وقت آن، نزدیک اذان صبح (سحر) است.

۱) نافلهٔ شب — ۸ رکعت
چهار نماز دو رکعتی. نیت هر کدام: «دو رکعت نافلهٔ شب می‌خوانم قربةً الی الله».
در هر رکعت سورهٔ حمد (و اگر خواستید یک سوره)، و در رکعت دوم قنوت.

۲) نماز شَفع — ۲ رکعت
نیت: «دو رکعت نماز شفع می‌خوانم قربةً الی الله». مانند نماز صبح خوانده می‌شود (قنوت آن را به نیت رجاء می‌توان خواند).

۳) نماز وَتر — ۱ رکعت
نیت: «یک رکعت نماز وتر می‌خوانم قربةً الی الله».
حمد (و در صورت تمایل سورهٔ توحید سه بار، فلق و ناس)، سپس دست‌ها به قنوت. در قنوت وتر مستحب است:
• ۷۰ بار: «اَسْتَغْفِرُ اللهَ رَبّی وَ اَتوبُ اِلَیه»
• ۷ بار: «هذا مَقامُ العائِذِ بِکَ مِنَ النّار»
• ۳۰۰ بار: «اَلْعَفْو»
• دعا و طلب آمرزش برای چهل مؤمن: «اَللّهُمَّ اغْفِرْ لِ...» (نام هر نفر)
سپس رکوع، دو سجده، تشهد و سلام.

📌 نکته‌ها
• در همهٔ رکعت‌ها خواندن سورهٔ حمد به‌تنهایی کافی است.
• نماز شب را نشسته هم می‌توان خواند.
• اگر وقت کم است، می‌توان فقط شفع و وتر (۳ رکعت)، و اگر کمتر است فقط وتر را خواند.
• قنوت‌ها و ذکرها مستحب‌اند؛ کوتاه‌تر هم خوانده شوند نماز درست است.
• برای جزئیات به رسالهٔ مرجع تقلید خود مراجعه کنید.
""".trim()

        /**
         * Body shown for KIND_PARENTS, trimmed the same way.
         */
        val PARENTS = """
نماز والدین (نماز برای پدر و مادر) دو رکعت است و مانند نماز صبح خوانده می‌شود. این نماز مستحب است؛ آن را به نیت رجاء بخوانید.

نیت: «دو رکعت نماز والدین می‌خوانم قربةً الی الله».

رکعت اول
پس از سورهٔ حمد، ده بار:
«رَبَّنَا اغْفِرْ لی وَ لِوالِدَیَّ وَ لِلْمُؤْمِنینَ یَوْمَ یَقُومُ الْحِسابُ»
سپس رکوع و دو سجده.

رکعت دوم
پس از سورهٔ حمد، ده بار:
«رَبِّ اغْفِرْ لی وَ لِوالِدَیَّ وَ لِمَنْ دَخَلَ بَیْتِیَ مُؤْمِناً وَ لِلْمُؤْمِنینَ وَ الْمُؤْمِناتِ»
سپس قنوت، رکوع، دو سجده، تشهد و سلام.

پس از سلام، ده بار:
«رَبِّ ارْحَمْهُما کَما رَبَّیانی صَغیراً»

📌 نکته‌ها
• برای پدر و مادر زنده یا درگذشته، هر دو، خوانده می‌شود.
• پس از نماز، برای پدر و مادر دعا و طلب آمرزش کنید.
• برای جزئیات به کتاب‌های دعا (مانند مفاتیح‌الجنان) یا رسالهٔ مرجع تقلید خود مراجعه کنید.
""".trim()

        /**
         * Body shown for KIND_AYAT.
         */
        val AYAT = """
نماز آیات دو رکعت است و هر رکعت آن پنج رکوع دارد.

⏰ چه وقت واجب می‌شود:
• گرفتن خورشید (خورشیدگرفتگی) یا ماه (ماه‌گرفتگی)، حتی اگر کم باشد.
• زلزله، حتی اگر کسی نترسد.
• رعد و برق، بادهای سیاه و سرخ و مانند این‌ها، اگر بیشتر مردم بترسند.
وقت نماز خورشیدگرفتگی و ماه‌گرفتگی از شروع گرفتن است و بهتر است پیش از آن‌که شروع به باز شدن کند خوانده شود. در زلزله و مانند آن باید فوراً خوانده شود.

نیت: «دو رکعت نماز آیات می‌خوانم قربةً الی الله».

۱) روش اول (کامل)
در هر رکعت پنج بار این کار تکرار می‌شود:
سورهٔ حمد و یک سورهٔ کامل ← رکوع ← سر برداشتن.
پس از رکوع پنجم و سر برداشتن، دو سجده.
رکعت دوم هم همین‌طور؛ پس از دو سجده، تشهد و سلام.

۲) روش دوم (کوتاه‌تر)
پس از نیت و تکبیر، سورهٔ حمد را بخوانید و یک سوره (مثلاً توحید) را پنج قسمت کنید:
• حمد + قسمت اول سوره (مثلاً «بِسْمِ اللهِ الرَّحْمٰنِ الرَّحیمِ») ← رکوع
• قسمت دوم («قُلْ هُوَ اللهُ اَحَدٌ») ← رکوع
• قسمت سوم («اَللهُ الصَّمَدُ») ← رکوع
• قسمت چهارم («لَمْ یَلِدْ وَ لَمْ یولَدْ») ← رکوع
• قسمت پنجم («وَ لَمْ یَکُنْ لَهُ کُفُواً اَحَدٌ») ← رکوع پنجم ← دو سجده
در این روش سورهٔ حمد فقط یک بار، اول رکعت، خوانده می‌شود.
رکعت دوم را هم همین‌طور بخوانید؛ پس از دو سجده، تشهد و سلام.

📌 نکته‌ها
• مستحب است پیش از رکوع‌های دوم، چهارم، ششم، هشتم و دهم قنوت خوانده شود؛ یک قنوت پیش از رکوع دهم هم کافی است.
• می‌توان یک رکعت را به روش اول و رکعت دیگر را به روش دوم خواند.
• هر رکوع پیش از رفتن و پس از برخاستن، تکبیر مستحب دارد (جز پس از رکوع پنجم و دهم که «سَمِعَ اللهُ لِمَنْ حَمِدَه» گفته می‌شود).
• برای جزئیات (مثل قضای نماز آیات) به رسالهٔ مرجع تقلید خود مراجعه کنید.
""".trim()
    }

    /**
     * Scales density-independent pixels by the screen density and truncates the result. For
     * example, 20 at density 2.75 gives 55.0, which becomes 55, and 24 at density 1.5 gives 36.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is read before super.onCreate because setTheme only takes effect before the
        // window's views exist. When the flag is false, the activity keeps its default theme.
        val light = Prefs(this).lightSettings
        if (light) {
            setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        }
        super.onCreate(savedInstanceState)
        // A null intent or an absent extra both resolve to KIND_NIGHT.
        val kind = intent?.getStringExtra(EXTRA_KIND) ?: KIND_NIGHT
        // The when blocks below check the ayat flag first, then the parents flag, and send
        // everything else to the night texts.
        val isAyat = kind == KIND_AYAT
        val isParents = kind == KIND_PARENTS

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Right-to-left direction lays the children out for Persian text.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(20), dp(24), dp(20), dp(32))
        }
        root.addView(TextView(this).apply {
            text = when {
                isAyat -> "🌘 راهنمای نماز آیات"
                isParents -> "🤲 راهنمای نماز والدین"
                else -> "🌙 راهنمای نماز شب"
            }
            textSize = 24f
            // Passing the view's current typeface keeps its font family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (light) 0xFF824300.toInt() else 0xFFFFD580.toInt())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(16))
        })
        root.addView(TextView(this).apply {
            text = when {
                isAyat -> AYAT
                isParents -> PARENTS
                else -> NIGHT
            }
            textSize = 18f
            // The 1.35 multiplier adds extra space between the lines of the long body text.
            setLineSpacing(0f, 1.35f)
            setTextColor(if (light) 0xFF20232B.toInt() else 0xFFEEEEF2.toInt())
            textDirection = View.TEXT_DIRECTION_RTL
            // GRAVITY alignment hands text alignment to the gravity set below, so lines hug the
            // right edge.
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            gravity = Gravity.RIGHT
        })
        root.addView(Button(this).apply {
            text = "توضیحات بیشتر در اینترنت"
            // Stops the button style from transforming the label text.
            isAllCaps = false
            setOnClickListener {
                // Each kind gets its own query. Uri.encode percent-encodes it so the Persian
                // characters and spaces survive in the q parameter.
                val query = when {
                    isAyat -> "طریقه خواندن نماز آیات"
                    isParents -> "طریقه خواندن نماز والدین"
                    else -> "طریقه خواندن نماز شب"
                }
                // startActivity throws if no installed app can handle the view intent. The empty
                // catch swallows that error and any other exception, so the tap simply does
                // nothing.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com/search?q=" + Uri.encode(query))))
                } catch (_: Exception) {
                }
            }
        })
        root.addView(Button(this).apply {
            text = "بازگشت"
            isAllCaps = false
            // Closes this screen and returns to the previous activity in the task.
            setOnClickListener { finish() }
        })
        // Dedication credit, at the bottom of the guide.
        root.addView(TextView(this).apply {
            // TextUtils.concat keeps any spans carried by the CharSequence from
            // Prefs.dedication(), which plain string concatenation would drop.
            text = TextUtils.concat("تهیه‌کننده: بهرام نیک‌سیر — التماس دعا 🤲\n", Prefs.dedication())
            textSize = 15f
            setTextColor(if (light) 0xFF515767.toInt() else 0xFFA0A0A8.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(20), 0, 0)
        })

        // A ScrollView may hold only one direct child, so the whole column goes in as root. Its
        // background color fills the screen behind the text.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(if (light) 0xFFF7F8FC.toInt() else 0xFF050A1E.toInt())
            addView(root)
        })
    }
}
