package com.calrilin.aod

import android.service.dreams.DreamService

/**
 * The always-on display as a screensaver (dream): a fullscreen, non-interactive
 * ClockView whose sky-level readings drive the window brightness.
 */
class AodDream : DreamService() {
    private var view: ClockView? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Touches do not wake the dream.
        isInteractive = false
        isFullscreen = true
        isScreenBright = true
        val clock = ClockView(this)
        // Each sky-level reading is turned into window brightness through the view's own prefs.
        clock.setOnSkyLevel { level, powerSaving, night -> clock.prefs.applyBrightness(window, level, powerSaving, night) }
        view = clock
        setContentView(clock)
        // The initial brightness is applied when the dream starts.
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        // Settings are reloaded before brightness is applied and the clock is started, so both use
        // current preferences.
        view?.reload()
        view?.applyInitialBrightness(window)
        view?.start()
    }

    override fun onDreamingStopped() {
        // The clock is stopped before the base class finishes the dream.
        view?.stop()
        super.onDreamingStopped()
    }

    override fun onDetachedFromWindow() {
        // stop may also have run in onDreamingStopped. After that, the view reference is dropped,
        // so later callbacks do nothing.
        view?.stop()
        view = null
        super.onDetachedFromWindow()
    }
}
