/*
 * Runs the full-screen always-on clock: it shows a ClockView above the lock screen, sends taps,
 * long presses and double taps on its zones to other screens or dialogs, and hosts an on-screen
 * editor for the custom clock layout. Each touch first passes through dispatchTouchEvent, which
 * can claim a whole gesture for an unread-notification badge. Otherwise it reaches the view's
 * touch listener, which feeds either the custom editor or the gesture detectors. Edit mode, the
 * locked editor orientation and the dismissed adhan playback are fields that dialogs and lifecycle
 * callbacks share. onResume registers the adhan receiver, starts the view and music, and may check
 * for updates; onPause undoes these.
 */
package com.calrilin.aod

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

class AodActivity : Activity() {

    private lateinit var view: ClockView
    private lateinit var adhanControls: LinearLayout
    private lateinit var adhanTitle: TextView
    /**
     * Playback whose controls the user dismissed. updateAdhanControls keeps the panel hidden while
     * SoundService.activeAdhan still equals it, so a later, different playback shows the panel
     * again.
     */
    private var dismissedAdhan: SoundService.AdhanPlayback? = null
    private var music: MediaPlayer? = null
    /**
     * True on first creation, after onStop and after an ACTION_MAIN intent; onResume checks for
     * updates only when it is set and then clears it.
     */
    private var checkUpdateOnResume = true
    /**
     * Window coordinates of the ACTION_DOWN that hit a badge; a later event farther than badgeSlop
     * from here on either axis marks the tap as moved.
     */
    private var badgeDownX = 0f
    private var badgeDownY = 0f
    private var badgeMoved = false
    /**
     * Set while a keyguard dismiss request is pending so repeated badge taps don't stack requests;
     * every callback outcome clears it.
     */
    private var unlockingForUnread = false
    private val badgeSlop by lazy { ViewConfiguration.get(this).scaledTouchSlop }
    /**
     * Badge under the current gesture's ACTION_DOWN, or null; while it is non-null
     * dispatchTouchEvent swallows the whole gesture.
     */
    private var touchedBadge: UnreadNotifications.Badge? = null

    /**
     * Registered in onResume and unregistered in onPause, so adhan changes refresh the controls
     * only while the activity is resumed.
     */
    private val adhanChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateAdhanControls()
    }
    private lateinit var editorControls: LinearLayout
    private lateinit var editorDirectionButton: Button
    private lateinit var editorBack: Button
    /**
     * One of EDITOR_AUTO, EDITOR_PORTRAIT or EDITOR_LANDSCAPE; it survives recreation through
     * onSaveInstanceState.
     */
    private var editorOrientation = EDITOR_AUTO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show above the lock screen and turn the screen on
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keep the screen on while the clock is shown
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Draw into the display cutout area; the editor controls are moved below it.
        if (Build.VERSION.SDK_INT >= 28) {
            // The cutout mode takes effect only once the changed params are assigned back to
            // window.attributes; changing the returned copy alone is not enough.
            window.attributes = window.attributes.also {
                it.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        view = ClockView(this).also {
            // The view reports sky level, power saving and night state, and the preferences turn
            // them into window brightness.
            it.setOnSkyLevel { level, powerSaving, night ->
                it.prefs.applyBrightness(window, level, powerSaving, night)
            }
        }
        val root = FrameLayout(this).apply {
            addView(view)
        }
        // These controls are added after the clock, so they draw above it in the FrameLayout.
        addAdhanControls(root)
        addEditorControls(root)
        // Restart the album music when the layout flips between portrait and landscape.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val oldWidth = oldRight - oldLeft
            // The direction label depends on the current view size, so it is refreshed on every
            // layout while editing.
            if (view.editingCustom) updateEditorDirectionLabel()
            val landscape = right - left > bottom - top
            // oldWidth > 0 skips the very first layout. Example: 1080x2340 becoming 2340x1080
            // gives landscape true against an old portrait frame, so music restarts; a resize that
            // keeps the same shape does not.
            val changedOrientation = oldWidth > 0 && landscape != (oldWidth > oldBottom - oldTop)
            if (clockVisible && changedOrientation) startMusic()
        }
        setContentView(root)
        // Saved state takes precedence: when the bundle exists, its flag is used even if false,
        // and the intent extra is read only on a fresh start.
        if (savedInstanceState?.getBoolean(EXTRA_EDIT_CUSTOM) ?: intent.getBooleanExtra(EXTRA_EDIT_CUSTOM, false)) {
            setCustomEditing(true)
            // On a fresh start this passes EDITOR_AUTO; after recreation it requests the
            // orientation lock that was active before again.
            selectEditorOrientation(savedInstanceState?.getInt(EXTRA_EDITOR_ORIENTATION) ?: EDITOR_AUTO)
        }

        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector receive the rest of the gesture.
            override fun onDown(e: MotionEvent) = true
            override fun onLongPress(e: MotionEvent) {
                // Style 7 is the value setCustomEditing stores; with it, a long press enters the
                // editor instead of opening settings.
                if (view.prefs.style == 7) {
                    setCustomEditing(true)
                } else {
                    startActivity(Intent(this@AodActivity, SettingsActivity::class.java))
                }
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // A double tap on the album opens album settings; anywhere else it asks whether to
                // exit.
                if (view.isAlbumAt(e.x, e.y)) openAlbumSettings() else confirmExit()
                return true
            }
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // The empty-album check runs before the zone lookup, so a single tap on an empty
                // album slot goes straight to album settings.
                if (view.isEmptyAlbumAt(e.x, e.y)) {
                    openAlbumSettings()
                    return true
                }
                // A null zone means nothing was hit and the tap does nothing. Zone names not
                // listed here fall to the else branch and are forwarded to GuideActivity as its
                // kind extra.
                when (val zone = view.hitTest(e.x, e.y)) {
                    null -> Unit
                    "prayer" ->
                        startActivity(Intent(this@AodActivity, PrayerActivity::class.java))
                    "calendar" ->
                        startActivity(Intent(this@AodActivity, SolarCalendarActivity::class.java))
                    "exit" -> confirmExit()
                    "menu" ->
                        startActivity(Intent(this@AodActivity, SettingsActivity::class.java))
                    "adhan" ->
                        startActivity(Intent(this@AodActivity,
                            SettingsActivity::class.java).putExtra("adhan_only", true))
                    "sound" -> showAlarmSoundMenu()
                    "personal" -> {
                        // Switches to style 7 and reloads only when needed, then opens the editor.
                        if (view.prefs.style != 7) {
                            view.prefs.style = 7
                            view.reload()
                        }
                        setCustomEditing(true)
                    }
                    "weather" -> Weather.showDialog(this@AodActivity)
                    else ->
                        startActivity(Intent(this@AodActivity, GuideActivity::class.java).putExtra(GuideActivity.EXTRA_KIND, zone))
                }
                // Every confirmed single tap is reported as handled, even when no zone matched.
                return true
            }
        })
        // Used only while editing. A double tap on a part opens that part's options, or album
        // settings for the album. Long press is turned off, so this detector only reacts to taps
        // alongside handleCustomTouch.
        val editDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(event: MotionEvent) = true
            override fun onDoubleTap(event: MotionEvent): Boolean {
                // A double tap outside every custom part returns false and does nothing.
                val part = view.customPartAt(event.x, event.y) ?: return false
                if (part == CustomClockLayout.Part.ALBUM) {
                    openAlbumSettings()
                } else {
                    showCustomOptions(part)
                }
                return true
            }
        }).also { it.setIsLongpressEnabled(false) }
        // Shared across the events of one gesture: it is set on ACTION_DOWN and read on every
        // later event.
        var fromStyle = false
        view.setOnTouchListener { _, event ->
            if (view.editingCustom) {
                // In edit mode every event goes to both the layout editor and the double-tap
                // detector, and the main gesture detector is bypassed.
                view.handleCustomTouch(event)
                editDetector.onTouchEvent(event)
                return@setOnTouchListener true
            }
            // A touch that starts and ends on the style zone cycles the design; other touches go to the gesture detector.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) fromStyle = view.hitTest(event.x, event.y) == "style"
            when {
                fromStyle -> {
                    if (event.actionMasked == MotionEvent.ACTION_UP && view.hitTest(event.x, event.y) == "style") {
                        val previousAlbum = view.hasAlbumInStyle()
                        view.cycleStyle()
                        // Music depends on whether the style shows an album, so it restarts only
                        // when cycling adds or removes one.
                        if (previousAlbum != view.hasAlbumInStyle()) startMusic()
                    }
                    // Every event of a gesture that began on the style zone is consumed, even if
                    // the finger leaves the zone; the design changes only when ACTION_UP also
                    // lands inside it.
                    true
                }
                else -> detector.onTouchEvent(event)
            }
        }
        // Handles the demo extras of the launching intent; onNewIntent does the same for later
        // intents.
        demo(intent)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // ::view.isInitialized guards events that could arrive before onCreate sets the view. In
        // edit mode badges are never looked up.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ::view.isInitialized && !view.editingCustom) {
            // ev is in window coordinates; subtracting the view's left and top gives the
            // ClockView-local coordinates that unreadAt expects.
            touchedBadge = view.unreadAt(ev.x - view.left, ev.y - view.top)
            badgeDownX = ev.x
            badgeDownY = ev.y
            badgeMoved = false
        }
        // Without a badge the event follows normal dispatch. touchedBadge is replaced only on a
        // new ACTION_DOWN and cleared on UP or CANCEL.
        val badge = touchedBadge ?: return super.dispatchTouchEvent(ev)

        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger cancels the badge tap.
            badgeMoved = true
        } else if (kotlin.math.abs(ev.x - badgeDownX) > badgeSlop ||
            kotlin.math.abs(ev.y - badgeDownY) > badgeSlop) {
            // A move beyond the platform touch slop on either axis turns the tap into a drag.
            badgeMoved = true
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_UP -> {
                touchedBadge = null
                // The badge opens only on a clean tap: ACTION_UP with no second finger and no move
                // beyond the slop.
                if (!badgeMoved) openUnread(badge)
            }
            MotionEvent.ACTION_CANCEL -> touchedBadge = null
        }
        // While a badge is touched, the clock doesn't receive this gesture.
        return true
    }

    private fun launchUnread(badge: UnreadNotifications.Badge) {
        // open reports failure with false; the toast then names the badge source's label.
        if (!badge.open(this)) {
            Toast.makeText(this, "باز کردن ${badge.source.label} ممکن نبود", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openUnread(badge: UnreadNotifications.Badge) {
        val keyguard = getSystemService(KeyguardManager::class.java)
        // If the KeyguardManager is null or the device is unlocked, the badge opens directly.
        if (keyguard?.isKeyguardLocked == true) {
            // Ask the system to unlock first; the badge opens only after the keyguard is dismissed.
            if (unlockingForUnread) return
            unlockingForUnread = true
            keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() {
                    unlockingForUnread = false
                    // The callback can arrive after the activity has finished, and launching is
                    // skipped in that case.
                    if (!isFinishing && !isDestroyed) launchUnread(badge)
                }

                override fun onDismissCancelled() {
                    unlockingForUnread = false
                }

                override fun onDismissError() {
                    unlockingForUnread = false
                }
            })
        } else {
            launchUnread(badge)
        }
    }

    private fun openAlbumSettings() {
        startActivity(Intent(this, SettingsActivity::class.java).putExtra("album_only", true))
    }

    private fun confirmExit() {
        // The positive button calls finishAffinity, which closes this activity and those below it
        // with the same affinity; the negative button only dismisses the dialog.
        AlertDialog.Builder(this)
            .setMessage("از برنامه خارج می‌شوید؟")
            .setPositiveButton("خروج") { _, _ -> finishAffinity() }
            .setNegativeButton("ادامهٔ نمایش", null)
            .show()
    }

    @Deprecated("Use the system Back callback when migrating to predictive back")
    override fun onBackPressed() {
        // Back leaves the editor first; only outside edit mode does it ask to exit.
        if (view.editingCustom) setCustomEditing(false) else confirmExit()
    }

    private fun addEditorControls(root: FrameLayout) {
        // Stays hidden until setCustomEditing shows it. It holds the options button and the
        // direction button, whose text updateEditorDirectionLabel keeps current.
        editorControls = LinearLayout(this).apply {
            visibility = View.GONE
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(20, 27, 44))
            addView(Button(context).apply {
                text = "اجزا و متن"
                setOnClickListener { showCustomOptions() }
            })
            addView(Button(context).apply {
                text = "جهت چیدمان"
                setOnClickListener { showOrientationPicker() }
            }.also { editorDirectionButton = it })
        }
        // Kept as a local so the cutout listener below can update its topMargin and reapply it.
        val controlLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        )
        root.addView(Button(this).apply {
            text = "‹  بازگشت به ساعت"
            contentDescription = "پایان ویرایش و بازگشت به ساعت"
            visibility = View.GONE
            setOnClickListener { setCustomEditing(false) }
        }.also { editorBack = it }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply {
            // Converts 16 dp to pixels; at density 3 that is 48 px.
            bottomMargin = (16 * resources.displayMetrics.density).toInt()
        })
        root.addView(editorControls, controlLayout)

        if (Build.VERSION.SDK_INT >= 28) {
            root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val top = root.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
                // Reassigning layoutParams requests a new layout, which fires this listener again.
                // The equality check stops that from repeating.
                if (controlLayout.topMargin != top) {
                    controlLayout.topMargin = top
                    editorControls.layoutParams = controlLayout
                }
            }
        }
    }

    /**
     * Builds one options dialog either for the whole custom layout (focus null) or for a single
     * part. Every control is always created so the save handler can read all of them; showOrHide
     * only hides the ones that don't belong to the focused part. Values come from the layout for
     * the current orientation, with preference values as fallbacks, and only the save button
     * writes them back.
     */
    private fun showCustomOptions(focus: CustomClockLayout.Part? = null) {
        // The orientation is fixed when the dialog opens; both the title and the layout saved on
        // Save follow it.
        val landscape = view.width > view.height
        val layout = view.currentCustomLayout()
        val p = view.prefs
        val gap = (20 * resources.displayMetrics.density).toInt()
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(gap, 0, gap, gap / 2)
        }

        // The map covers every Part, so getValue on any part, including TEXT and the focus, finds
        // a checkbox.
        val parts = CustomClockLayout.Part.entries.associateWith { part ->
            showOrHide(panel, showPart(focus, part)) {
                checkBox(part.label, layout.visible(part), panel)
            }
        }
        val digitalLayout = showOrHide(panel, showPart(focus, CustomClockLayout.Part.DIGITAL)) {
            choice("چیدمان ساعت", gap, panel, arrayOf("افقی", "عمودی"),
                if (layout.stackedDigital) 1 else 0)
        }

        // A negative dateMask means none has been saved, and the mask is built from preferences
        // instead: showDate is 1, showHijri 2, showGregorian 4. Example: showDate and
        // showGregorian on gives 1 or 4 = 5.
        val currentDateMask = if (layout.dateMask >= 0) layout.dateMask
            else (if (p.showDate) 1 else 0) or (if (p.showHijri) 2 else 0) or (if (p.showGregorian) 4 else 0)
        val dates = showOrHide(panel, showPart(focus, CustomClockLayout.Part.DATES)) {
            caption("تاریخ‌ها", gap, panel)
            // Checkbox index i maps to bit 1 shl i, matching the fallback mask above.
            listOf("شمسی", "قمری", "میلادی").mapIndexed { index, label ->
                checkBox(label, currentDateMask and (1 shl index) != 0, panel)
            }
        }
        val dateLayout = showOrHide(panel, showPart(focus, CustomClockLayout.Part.DATES)) {
            choice("چیدمان تاریخ‌ها", gap, panel, arrayOf("ستونی", "ردیفی"),
                if (layout.dateRows) 1 else 0)
        }

        // A negative extrasMask falls back to preferences: weather 1, battery 2, bit 4 always on,
        // qibla 8. Example: weather and qibla on with battery off gives 1 or 4 or 8 = 13.
        val currentExtras = if (layout.extrasMask >= 0) layout.extrasMask
            else (if (p.weather) 1 else 0) or (if (p.showBattery) 2 else 0) or 4 or
                (if (p.qibla) 8 else 0)
        if (focus == null) caption("نمایش در صفحه", gap, panel)
        val extraLabels = listOf("آب‌وهوا", "باتری", "آسمان و شفق", "قبله‌نما روی ساعت عقربه‌ای")
        val extras = extraLabels.mapIndexed { index, label ->
            val synchronizedQibla = index == 3 && focus == CustomClockLayout.Part.ANALOG
            showOrHide(panel, focus == null || synchronizedQibla) {
                checkBox(label, currentExtras and (1 shl index) != 0, panel)
            }
        }
        val analogSeconds = showOrHide(panel, showPart(focus, CustomClockLayout.Part.ANALOG)) {
            // When the layout has no setting of its own (null), the global analogSeconds
            // preference is used.
            checkBox("عقربهٔ ثانیه‌شمار", layout.analogSeconds ?: p.analogSeconds, panel)
        }
        val unread = showOrHide(panel, focus == null) {
            checkBox("نشان اعلان‌های نخوانده", layout.showUnread, panel)
        }

        if (showPart(focus, CustomClockLayout.Part.ALBUM)) {
            panel.addView(Button(this).apply {
                text = "تنظیمات آلبوم عکس"
                setOnClickListener { openAlbumSettings() }
            })
        }
        val input = showOrHide(panel, showPart(focus, CustomClockLayout.Part.TEXT)) {
            caption("متن دلخواه", gap, panel)
            EditText(this).apply {
                setText(layout.text)
                hint = "متن را وارد کنید"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                maxLines = 4
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    // Runs on edits only. Clearing the text disables and unchecks the TEXT part
                    // box; typing text again enables it but leaves it unchecked.
                    override fun afterTextChanged(s: Editable?) {
                        val hasText = !s.isNullOrBlank()
                        parts.getValue(CustomClockLayout.Part.TEXT).isEnabled = hasText
                        if (!hasText) parts.getValue(CustomClockLayout.Part.TEXT).isChecked = false
                    }
                })
            }.also { panel.addView(it) }
        }
        // A local var captured by the picker callback; the chosen colour reaches the layout only
        // when Save runs.
        var textColor = layout.textColor
        showOrHide(panel, showPart(focus, CustomClockLayout.Part.TEXT)) {
            Button(this).apply {
                text = "رنگ متن"
                setOnClickListener {
                    pickCustomColor(textColor, "رنگ متن") {
                        textColor = it
                    }
                }
            }.also { panel.addView(it) }
        }
        // Offered only in the full dialog, and Save writes it only there.
        var backgroundColor = layout.backgroundColor
        if (focus == null) {
            panel.addView(Button(this).apply {
                text = "رنگ پس‌زمینه"
                setOnClickListener {
                    pickCustomColor(backgroundColor, "رنگ پس‌زمینه") {
                        backgroundColor = it
                    }
                }
            })
        }
        // The font choice is hidden only in the analog part's dialog, and Save skips it there as
        // well.
        val fontLayout = showOrHide(panel, focus != CustomClockLayout.Part.ANALOG) {
            choice("نوع قلم", gap, panel, CustomClockLayout.FONT_NAMES, layout.font)
        }

        val title = if (landscape) "چیدمان افقی" else "چیدمان عمودی"
        val scrollableEditor = ScrollView(this).apply { addView(panel) }
        val dialogTitle = focus?.let { "${it.label} · $title" } ?: title
        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle(dialogTitle)
            .setView(scrollableEditor)
            .setPositiveButton("ذخیره", null)
            .setNegativeButton("انصراف", null)

        // The two neutral buttons never coexist: reset belongs to the full dialog, and the city
        // and adhan shortcut belongs to the prayers part. Reset asks for confirmation and affects
        // only the current orientation's layout.
        if (focus == null) dialogBuilder.setNeutralButton("بازنشانی این جهت") { _, _ ->
            AlertDialog.Builder(this)
                .setMessage("چیدمان این جهت بازنشانی شود؟")
                .setPositiveButton("بازنشانی") { _, _ -> view.resetCustomLayout(landscape) }
                .setNegativeButton("انصراف", null)
                .show()
        }
        if (focus == CustomClockLayout.Part.PRAYERS) dialogBuilder.setNeutralButton("شهر و اذان") { _, _ ->
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("adhan_only", true))
        }
        // The dialog must be shown before getButton returns its button.
        val dialog = dialogBuilder.show()

        // Replacing the listener after show keeps the dialog open when validation fails; it closes
        // only through the explicit dismiss at the end.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            var visibleMask = 0
            parts.forEach { (part, check) -> if (check.isChecked) visibleMask = visibleMask or part.bit }
            // At least one ESSENTIAL_PARTS bit must stay set, otherwise nothing is saved.
            if (visibleMask and CustomClockLayout.ESSENTIAL_PARTS == 0) {
                Toast.makeText(this, "حداقل یک ساعت یا آلبوم را فعال نگه دارید",
                    Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val hadAlbum = view.hasAlbumInStyle()
            // In a single-part dialog, the mask is written only if that part's box changed;
            // otherwise the stored mask is left as it was.
            if (focus == null || layout.visible(focus) != parts.getValue(focus).isChecked) {
                layout.visibleMask = visibleMask
            }
            // Each section is saved only when it was shown, so a part dialog leaves the other
            // parts' settings untouched.
            if (showPart(focus, CustomClockLayout.Part.DATES)) {
                layout.dateMask = dates.mapIndexed { index, check -> if (check.isChecked) 1 shl index else 0 }
                    .fold(0) { acc, bit -> acc or bit }
                layout.dateRows = dateLayout.selectedItemPosition == 1
            }
            if (showPart(focus, CustomClockLayout.Part.DIGITAL))
                layout.stackedDigital = digitalLayout.selectedItemPosition == 1
            if (showPart(focus, CustomClockLayout.Part.ANALOG)) {
                layout.analogSeconds = analogSeconds.isChecked
            }
            if (focus == null) layout.showUnread = unread.isChecked
            // Example: weather and battery checked and nothing else gives 1 or 2 = 3.
            val mask = extras.mapIndexed { index, check -> if (check.isChecked) 1 shl index else 0 }
                .fold(0) { acc, bit -> acc or bit }
            // In the analog dialog only the qibla box is visible, so the mask can differ from
            // currentExtras only if qibla was toggled; the full mask, including fallback bits, is
            // then stored.
            if (focus == null ||
                focus == CustomClockLayout.Part.ANALOG && mask != currentExtras
            ) layout.extrasMask = mask
            if (showPart(focus, CustomClockLayout.Part.TEXT)) {
                layout.text = input.text.toString()
                layout.textColor = textColor
            }
            if (focus == null) layout.backgroundColor = backgroundColor
            if (focus != CustomClockLayout.Part.ANALOG) layout.font = fontLayout.selectedItemPosition
            // Saves into the layout for the orientation captured when the dialog opened.
            view.saveCustomOptions(landscape, layout)
            // Album presence is compared before and after the save, so music restarts only when
            // the album was added or removed.
            if (hadAlbum != view.hasAlbumInStyle()) startMusic()
            dialog.dismiss()
        }
    }

    /**
     * Calls build, then hides every child it appended to panel when visible is false. The views
     * still exist and keep their values, so callers can read them on save.
     */
    private fun <T> showOrHide(panel: LinearLayout, visible: Boolean, build: () -> T): T {
        val start = panel.childCount
        val result = build()
        if (!visible) for (index in start until panel.childCount) panel.getChildAt(index).visibility = View.GONE
        return result
    }

    /**
     * True for the full dialog (focus null) or when part is the focused one.
     */
    private fun showPart(
        focus: CustomClockLayout.Part?,
        part: CustomClockLayout.Part
    ) = focus == null || focus == part

    /**
     * Internal so the companion helpers can reuse it; the box is appended to panel before it is
     * returned.
     */
    internal fun checkBox(label: String, checked: Boolean, panel: LinearLayout): CheckBox {
        val box = CheckBox(this)
        box.text = label
        box.isChecked = checked
        panel.addView(box)
        return box
    }

    private fun caption(label: String, gap: Int, panel: LinearLayout) {
        val text = TextView(this)
        text.text = label
        text.textSize = 16f
        text.setPadding(0, gap / 2, 0, 0)
        panel.addView(text)
    }

    /**
     * Appends a caption and then the spinner. The index of each entry in options is what
     * selectedItemPosition reports back.
     */
    internal fun choice(label: String, gap: Int, panel: LinearLayout, options: Array<String>, selected: Int) =
        Spinner(this).also {
            caption(label, gap, panel)
            it.adapter = ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, options)
            it.setSelection(selected)
            panel.addView(it)
        }

    /**
     * Shows a preview and three 0..255 sliders seeded from initial's red, green and blue. The
     * result is built with Color.rgb, so it is always fully opaque and any alpha in initial is
     * dropped. save runs only on the positive button.
     */
    internal fun pickCustomColor(initial: Int, title: String, save: (Int) -> Unit) {
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val sample = TextView(this).apply {
            text = "نمونهٔ متن"
            gravity = Gravity.CENTER
            textSize = 24f
            setBackgroundColor(Color.BLACK)
            setTextColor(initial)
        }
        panel.addView(sample)
        // Shared by all three listeners: each slider writes its own index, and the preview
        // recombines all three.
        val channels = intArrayOf(Color.red(initial), Color.green(initial), Color.blue(initial))
        listOf("قرمز", "سبز", "آبی").forEachIndexed { index, label ->
            panel.addView(TextView(this).apply {
                text = label
                gravity = Gravity.CENTER
            })
            panel.addView(SeekBar(this).apply {
                max = 255
                progress = channels[index]
                contentDescription = label
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        channels[index] = progress
                        sample.setTextColor(Color.rgb(channels[0], channels[1], channels[2]))
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                })
            })
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(panel)
            .setPositiveButton("انتخاب") { _, _ ->
                save(Color.rgb(channels[0], channels[1], channels[2]))
            }
            .setNegativeButton("انصراف", null)
            .show()
    }

    /**
     * Turning editing on forces style 7. Turning it off releases any orientation lock, so sensor
     * rotation returns. The editor bar and back button are shown or hidden together.
     */
    private fun setCustomEditing(enabled: Boolean) {
        if (enabled) {
            view.prefs.style = 7
            Toast.makeText(this, "جهت چیدمان را انتخاب کن. روی هر کادر دو ضربه بزن تا تنظیماتش باز شود.", Toast.LENGTH_LONG).show()
        }
        view.editingCustom = enabled
        if (!enabled && editorOrientation != EDITOR_AUTO) selectEditorOrientation(EDITOR_AUTO)
        val visibility = if (enabled) View.VISIBLE else View.GONE
        editorControls.visibility = visibility
        editorBack.visibility = visibility
        if (enabled) updateEditorDirectionLabel()
    }

    private fun updateEditorDirectionLabel() {
        val label = when {
            // Before the first layout the view size is 0, so a neutral label is used.
            view.width <= 0 || view.height <= 0 -> "جهت چیدمان"
            view.width > view.height -> "چیدمان افقی"
            else -> "چیدمان عمودی"
        }
        // Setting identical text would request another layout from inside the layout listener; the
        // comparison avoids that.
        if (editorDirectionButton.text != label) editorDirectionButton.text = label
    }

    private fun showOrientationPicker() {
        val labels = arrayOf("عمودی", "افقی")
        // Preselects the entry that matches the current shape: index 1 for landscape, 0 for
        // portrait.
        val horizontal = view.width > view.height
        AlertDialog.Builder(this)
            .setTitle("جهت چیدمان ساعت شخصی")
            .setSingleChoiceItems(labels, if (horizontal) 1 else 0) { dialog, index ->
                selectEditorOrientation(if (index == 0) EDITOR_PORTRAIT else EDITOR_LANDSCAPE)
                dialog.dismiss()
            }
            .setNegativeButton("بستن", null)
            .show()
    }

    /**
     * Maps the editor choice to a requested orientation; EDITOR_AUTO and any unknown value give
     * full sensor rotation.
     */
    private fun selectEditorOrientation(value: Int) {
        editorOrientation = value
        val requested = when (value) {
            EDITOR_PORTRAIT -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            EDITOR_LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        // A request for the orientation already requested is skipped.
        if (requestedOrientation != requested) requestedOrientation = requested
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both values are read back in onCreate after recreation, for example when a locked
        // orientation rotates the activity.
        outState.putBoolean(EXTRA_EDIT_CUSTOM, view.editingCustom)
        outState.putInt(EXTRA_EDITOR_ORIENTATION, editorOrientation)
        super.onSaveInstanceState(outState)
    }

    private fun showAlarmSoundMenu() {
        val modes = AlarmSoundMode.entries
        val labels = modes.map { it.label }.toTypedArray()
        // ordinal works as a label index because labels and modes both come from
        // AlarmSoundMode.entries in the same order.
        val selected = view.prefs.alarmSoundMode.ordinal
        AlertDialog.Builder(this)
            .setTitle("صدای اذان و هشدارهای برنامه")
            .setSingleChoiceItems(labels, selected) { dialog, index ->
                view.prefs.alarmSoundMode = modes[index]
                // The mode is stored first, then the service is told and the clock is redrawn.
                SoundService.updateMode(this)
                view.invalidate()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    private fun addAdhanControls(root: FrameLayout) {
        adhanControls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(Color.rgb(20, 27, 44))
            // Raw pixel padding, not converted from dp.
            setPadding(12, 8, 12, 4)
            visibility = View.GONE
        }
        adhanTitle = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
        }
        adhanControls.addView(adhanTitle)
        adhanControls.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            addView(Button(context).apply {
                text = "قطع"
                setOnClickListener {
                    // Stopping ends playback and hides the panel; the other button only hides it
                    // and lets the adhan continue.
                    SoundService.stop(this@AodActivity)
                    dismissAdhanControls()
                }
            })
            addView(Button(context).apply {
                text = "ادامهٔ اذان"
                setOnClickListener { dismissAdhanControls() }
            })
        })
        val controlsLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        )
        root.addView(adhanControls, controlsLayout)

        // The margin is recomputed only when the height changes, because reapplying layoutParams
        // on every layout would trigger layouts endlessly.
        root.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val height = bottom - top
            if (height != oldBottom - oldTop) {
                val buttonHeight = resources.displayMetrics.density * 62
                // The panel sits 18% of the root height plus 62 dp above the bottom. Example: a
                // height of 2000 px at density 3 gives 360 + 186 = 546 px.
                controlsLayout.bottomMargin = (height * 0.18f + buttonHeight).toInt()
                adhanControls.layoutParams = controlsLayout
            }
        }
    }

    private fun dismissAdhanControls() {
        // Remembers the playback that is active now, so only this playback stays hidden.
        dismissedAdhan = SoundService.activeAdhan
        updateAdhanControls()
    }

    private fun updateAdhanControls() {
        val active = SoundService.activeAdhan
        // Hidden when nothing is playing or when the playing adhan is the one already dismissed.
        adhanControls.visibility = if (active == null || active == dismissedAdhan) View.GONE else View.VISIBLE
        adhanTitle.text = active?.title.orEmpty()
    }

    /**
     * Only the first matching extra applies, so EXTRA_DEMO wins when both are set.
     */
    private fun demo(i: Intent?) {
        when {
            i?.getBooleanExtra(EXTRA_DEMO, false) == true -> view.startDemo(false)
            i?.getBooleanExtra(EXTRA_DEMO_SUNSET, false) == true -> view.startDemo(true)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // An ACTION_MAIN intent re-arms the update check for the next onResume.
        if (intent?.action == Intent.ACTION_MAIN) checkUpdateOnResume = true
        if (intent?.getBooleanExtra(EXTRA_EDIT_CUSTOM, false) == true) {
            setCustomEditing(true)
            // Editing started from an intent always begins with auto orientation, unlike editing
            // restored from saved state.
            selectEditorOrientation(EDITOR_AUTO)
        }
        demo(intent)
    }

    override fun onResume() {
        super.onResume()
        Updater.clearInstalledNotification(this)
        clockVisible = true
        val filter = IntentFilter(SoundService.ACTION_ADHAN_CHANGED)
        // From API 33 the receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(adhanChanged, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(adhanChanged, filter)
        }
        // Refreshes once now, because broadcasts sent while paused were not received.
        updateAdhanControls()
        hideBars()
        view.reload()
        view.applyInitialBrightness(window)
        view.start()
        FajrBeep.scheduleAll(this)
        startMusic()
        // An update check runs only when re-armed and when Updater.resume returns false.
        val recovering = Updater.resume(this)
        if (checkUpdateOnResume && !recovering) Updater.check(this)
        checkUpdateOnResume = false
    }

    override fun onStop() {
        checkUpdateOnResume = true // check for updates again on the next resume
        super.onStop()
    }

    /**
     * Always stops the current playback first. It then plays only if the style shows an album,
     * album music is on, a music URI is set and the album isn't empty. Any failure is swallowed
     * and no music plays.
     */
    private fun startMusic() {
        stopMusic()
        val prefs = view.prefs
        if (!view.hasAlbumInStyle() || !prefs.albumMusic || prefs.albumMusicUri.isEmpty() ||
            AlbumStore.count(this) == 0) return
        try {
            music = MediaPlayer().apply {
                music = this // kept first, so stopMusic releases it even when the source fails
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                setDataSource(this@AodActivity, Uri.parse(prefs.albumMusicUri))
                isLooping = true
                setVolume(0.6f, 0.6f)
                prepare()
                start()
            }
        } catch (_: Exception) { }
    }

    /**
     * stop can throw on a player that never finished preparing, so each call is guarded separately
     * and release still runs.
     */
    private fun stopMusic() {
        music?.run {
            try { stop() } catch (_: Exception) { }
            try { release() } catch (_: Exception) { }
        }
        music = null
    }

    override fun onPause() {
        Updater.pause(this)
        // Cleared before teardown so that a layout change while paused doesn't restart music.
        clockVisible = false
        // Must mirror the registration in onResume, because unregistering a receiver that isn't
        // registered throws.
        unregisterReceiver(adhanChanged)
        stopMusic()
        view.stop()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars that a swipe revealed are hidden again whenever the window regains focus.
        if (hasFocus) hideBars()
    }

    private fun hideBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            // With decor fitting turned off, content draws under the system bars.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    companion object {
        private const val EXTRA_EDITOR_ORIENTATION = "editor_orientation"
        private const val EDITOR_AUTO = 0
        private const val EDITOR_PORTRAIT = 1
        private const val EDITOR_LANDSCAPE = 2

        const val EXTRA_DEMO = "demo"
        const val EXTRA_DEMO_SUNSET = "demo_sunset"
        const val EXTRA_EDIT_CUSTOM = "edit_custom"

        /**
         * Process-wide flag, true from onResume until onPause; other classes can read it but only
         * this class writes it.
         */
        var clockVisible = false
            private set

        /**
         * Expose checkBox and choice to callers that hold an AodActivity.
         */
        fun showCustomOptionsCheck(activity: AodActivity, content: LinearLayout, label: String, checked: Boolean) =
            activity.checkBox(label, checked, content)

        fun showCustomOptionsChoice(activity: AodActivity, padding: Int, content: LinearLayout, label: String,
                                    options: Array<String>, selected: Int) =
            activity.choice(label, padding, content, options, selected)

        /**
         * The same conversion as the colour picker's positive button: an opaque colour from the
         * three channels.
         */
        fun pickCustomColorSelected(channels: IntArray) = Color.rgb(channels[0], channels[1], channels[2])

        /** Saves the custom-clock options dialog the way showCustomOptions' save button does. */
        fun onCustomSaveClick(
            parts: Map<CustomClockLayout.Part, CheckBox>, activity: AodActivity, focus: CustomClockLayout.Part,
            layout: CustomClockLayout, dates: List<CheckBox>, dateLayout: Spinner, digitalLayout: Spinner,
            analogSeconds: CheckBox, unread: CheckBox, items: List<String>, index: Int, input: EditText,
            textColor: Ref.IntRef, backgroundColor: Ref.IntRef, fontLayout: Spinner, allParts: Boolean,
            dialog: AlertDialog, view: View
        ) {
            var visibleMask = 0
            parts.forEach { (p, check) -> if (check.isChecked) visibleMask = visibleMask or p.bit }
            if (visibleMask and CustomClockLayout.ESSENTIAL_PARTS == 0) {
                Toast.makeText(activity, "حداقل یک ساعت یا آلبوم را فعال نگه دارید", Toast.LENGTH_LONG).show()
                return
            }
            // allParts takes the role that focus == null has in the dialog's handler.
            if (allParts || layout.visible(focus) != parts.getValue(focus).isChecked) layout.visibleMask = visibleMask
            // foldIndexed sets bit 1 shl i for each checked box, giving the same mask as the
            // dialog's map and fold.
            layout.dateMask = dates.foldIndexed(0) { i, acc, check -> if (check.isChecked) acc or (1 shl i) else acc }
            layout.dateRows = dateLayout.selectedItemPosition == 1
            // Unlike the dialog's handler, dates, digital layout, seconds hand, text and font are
            // written whatever the focus.
            layout.stackedDigital = digitalLayout.selectedItemPosition == 1
            layout.analogSeconds = analogSeconds.isChecked
            if (allParts) layout.showUnread = unread.isChecked
            layout.text = input.text.toString()
            layout.textColor = textColor.element
            if (allParts) layout.backgroundColor = backgroundColor.element
            layout.font = fontLayout.selectedItemPosition
            // The orientation comes from the view's size at save time.
            activity.view.saveCustomOptions(activity.view.width > activity.view.height, layout)
            dialog.dismiss()
        }
    }
}
