/*
 * Plays an adhan or rooster alarm sound from a foreground service, capped at ten minutes, with
 * optional vibration and an optional spoken city announcement before the adhan. The companion
 * helpers send intents that onStartCommand handles in one of three ways: stop, reapply the sound
 * mode, or begin a new playback. A new playback posts the notification, releases the previous one,
 * prepares the first playable source, and then calls begin, either at once or after text-to-speech
 * finishes. The player, tts, vibrator and started fields are shared between these steps on the
 * main thread. The started flag makes sure begin starts a given player only once.
 */
package com.calrilin.aod

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

class SoundService : Service() {

    /**
     * The class has no equals override, so setActiveAdhan compares instances by reference, and
     * each new playback counts as a change.
     */
    class AdhanPlayback(val title: String)

    companion object {
        const val ACTION_FINISHED = "com.calrilin.aod.SOUND_FINISHED"
        const val ACTION_ADHAN_CHANGED = "com.calrilin.aod.ADHAN_CHANGED"
        private const val ACTION_STOP = "com.calrilin.aod.STOP_SOUND"
        private const val ACTION_UPDATE_MODE = "com.calrilin.aod.UPDATE_SOUND_MODE"
        private const val CHANNEL = "sounds2"
        private const val NOTIF_ID = 41

        /**
         * 10 * 60 * 1000 = 600000 ms, which is ten minutes; after that, maxDurationStop ends the service
         * whatever the playback state.
         */
        private const val MAX_MS = 10 * 60 * 1000L

        private const val EXTRA_KIND = "kind"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SCHEDULED = "scheduled"
        const val KIND_ROOSTER = "rooster"
        const val KIND_ADHAN = "adhan"

        /**
         * Only setActiveAdhan writes this, and each change is announced with an
         * ACTION_ADHAN_CHANGED broadcast.
         */
        var activeAdhan: AdhanPlayback? = null
            private set

        /**
         * The service is started as a foreground service, which is why onStartCommand calls
         * goForeground before any step that could stop early; an exception from starting is
         * swallowed, so a refused start fails silently.
         */
        fun start(
            ctx: Context,
            kind: String,
            title: String,
            scheduled: Boolean = false,
        ) {
            val i = Intent(ctx, SoundService::class.java)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SCHEDULED, scheduled)
            try {
                ctx.startForegroundService(i)
            } catch (e: Exception) {
            }
        }

        fun updateMode(ctx: Context) {
            try {
                ctx.startService(
                    Intent(ctx, SoundService::class.java).setAction(ACTION_UPDATE_MODE)
                )
            } catch (e: Exception) {
            }
        }

        fun stop(ctx: Context) {
            try {
                ctx.startService(Intent(ctx, SoundService::class.java).setAction(ACTION_STOP))
            } catch (e: Exception) {
            }
        }
    }

    private var player: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    private var vibrator: Vibrator? = null
    private var vibrateWithSound = false
    private var scheduledAdhan = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True once begin has run for the current player; each new start resets it so that whichever
     * comes first, the announcement callback or UPDATE_MODE, starts the sound.
     */
    private var started = false
    private val maxDurationStop = Runnable { stopSelf() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This action comes from the notification's button and delete intent; the cleanup itself
        // happens in onDestroy.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_UPDATE_MODE) {
            // With no player there is nothing to update, so the service stops. If the player is
            // prepared but still waiting on the announcement, speech is cut and the sound starts
            // now. Otherwise volume and vibration are simply reapplied.
            if (player == null) {
                stopSelf()
            } else if (!started) {
                tts?.stop()
                begin()
            } else {
                applySoundMode()
            }
            return START_NOT_STICKY
        }

        val kind = intent?.getStringExtra(EXTRA_KIND) ?: KIND_ROOSTER
        val prefs = Prefs(this)
        val place = prefs.location().name
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "ساعت همیشه‌روشن"
        val text = if (kind == KIND_ADHAN) "$title به افق $place" else title
        // The popup activity is only used for an adhan, and only while AodActivity.clockVisible is
        // false.
        val shouldOpenAdhan = kind == KIND_ADHAN && !AodActivity.clockVisible
        val popupIntent = if (shouldOpenAdhan) {
            AdhanActivity.intent(this, title, place)
        } else {
            null
        }
        goForeground(text, popupIntent)

        // Tearing down the earlier player, speech and vibration first means a second start
        // replaces the current sound instead of overlapping it.
        release()
        setActiveAdhan(null)
        scheduledAdhan = kind == KIND_ADHAN && intent?.getBooleanExtra(EXTRA_SCHEDULED, false) == true
        vibrateWithSound = if (kind == KIND_ADHAN) prefs.adhanVibrate else prefs.roosterVibrate
        // If no source can be prepared, the service stops straight after going foreground.
        val mp = createPlayer(sourcesFor(kind, prefs)) ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        player = mp
        mp.setOnCompletionListener {
            // The identity check ignores completion from a player that a later start has already
            // replaced. AdhanQuiet.afterPlayback runs only when a scheduled adhan ends naturally,
            // not on stop, error or timeout.
            if (player === it) {
                if (scheduledAdhan) AdhanQuiet.afterPlayback(this)
                stopSelf()
            }
        }
        mp.setOnErrorListener { _, _, _ ->
            stopSelf()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        handler.removeCallbacks(maxDurationStop)
        // The ten-minute timer restarts with every new playback.
        handler.postDelayed(maxDurationStop, MAX_MS)
        started = false
        if (kind == KIND_ADHAN) {
            setActiveAdhan(AdhanPlayback(text))
        }
        if (popupIntent != null) {
            try {
                startActivity(popupIntent)
            } catch (e: Exception) {
            }
        }
        // Speak the city name first, then start the sound.
        if (kind == KIND_ADHAN && prefs.announceCity && prefs.alarmSoundMode.volume > 0f) {
            // Speech is skipped when the mode's volume is 0. The callback checks player === mp so
            // that a late callback from an older playback cannot start a newer player before its
            // own announcement.
            announce(text, prefs.alarmSoundMode.volume, mp) { if (player === mp) begin() }
        } else begin()
        return START_NOT_STICKY
    }

    private fun begin() {
        if (started) return
        started = true
        applySoundMode()
        try { player?.start() } catch (e: Exception) { stopSelf() }
    }

    private fun applySoundMode() {
        // Prefs are read again on every call, so an UPDATE_MODE picks up a mode changed during
        // playback.
        val mode = Prefs(this).alarmSoundMode
        player?.setVolume(mode.volume, mode.volume)
        if (mode.shouldVibrate(vibrateWithSound)) {
            if (vibrator == null) {
                // The timings are 0 ms delay, 700 ms on and 500 ms off, and repeat index 0 loops
                // the pattern until cancel. If vibrateAlarm returns null, the next call tries
                // again.
                val effect = VibrationEffect.createWaveform(longArrayOf(0, 700, 500), 0)
                vibrator = vibrateAlarm(this, effect)
            }
        } else {
            // Turning vibration off clears the field, so switching it back on creates a new
            // waveform.
            vibrator?.cancel()
            vibrator = null
        }
    }

    /**
     * The fallback posts then after 6000 ms. advance swaps the pending fallback for an immediate
     * post on the main thread, so then never runs on the speech engine's thread. If then runs more
     * than once it has no further effect, because begin returns once started is set.
     */
    private fun announce(text: String, volume: Float, source: MediaPlayer, then: () -> Unit) {
        // Fallback in case speech never starts.
        val done = Runnable(then)
        handler.postDelayed(done, 6000)
        val advance = {
            handler.removeCallbacks(done)
            handler.post(done)
        }
        try {
            tts = TextToSpeech(this) { status ->
                val engine = tts
                // The announcement is skipped if the player was replaced, the sound already
                // started, the engine failed to start, or Persian (Iran) is missing or
                // unsupported, since setLanguage returns a negative code for those.
                if (player !== source || started || status != TextToSpeech.SUCCESS || engine == null || engine.setLanguage(Locale("fa", "IR")) < 0) {
                    advance()
                    return@TextToSpeech
                }
                engine.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // Once speech begins, the six-second fallback is removed, so a long
                    // announcement is not cut off; from then on only onDone or onError advance.
                    override fun onStart(utteranceId: String?) { handler.removeCallbacks(done) }
                    override fun onDone(utteranceId: String?) { advance() }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { advance() }
                })
                val params = Bundle().apply {
                    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
                }
                // QUEUE_FLUSH drops any queued speech. A speak call that is rejected advances at
                // once instead of waiting six seconds.
                if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, "city") != TextToSpeech.SUCCESS) advance()
            }
        } catch (e: Exception) {
            advance()
        }
    }

    /**
     * Builds an ordered list of fallbacks: a Uri for the user's own sound, then an Int raw
     * resource id, then for an adhan the system default alarm Uri. For example, an empty adhanUri
     * with adhanMode 2 gives the adhan_sunni id followed by the default alarm Uri; getIdentifier
     * returns 0 for a missing resource, which is skipped.
     */
    private fun sourcesFor(kind: String, p: Prefs): List<Any> {
        val list = ArrayList<Any>(3)
        if (kind == KIND_ADHAN) {
            if (p.adhanUri.isNotEmpty()) list.add(Uri.parse(p.adhanUri))
            val resName = if (p.adhanMode == 2) "adhan_sunni" else "adhan_shia"
            val resId = resources.getIdentifier(resName, "raw", packageName)
            if (resId != 0) list.add(resId)
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)?.let { list.add(it) }
        } else {
            if (p.roosterUri.isNotEmpty()) list.add(Uri.parse(p.roosterUri))
            list.add(R.raw.rooster)
        }
        return list
    }

    /**
     * Each source gets a fresh MediaPlayer. Any exception while setting attributes, setting the
     * data source or during the synchronous prepare releases that player and moves on to the next
     * source. The first prepared player is returned, and null is returned when the list is empty
     * or every source fails.
     */
    private fun createPlayer(sources: List<Any>): MediaPlayer? {
        for (source in sources) {
            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                when (source) {
                    is Uri -> mp.setDataSource(this, source)
                    is Int -> resources.openRawResourceFd(source).use { fd ->
                        mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    }
                }
                mp.prepare()
                return mp
            } catch (e: Exception) {
                try { mp.release() } catch (_: Exception) {}
            }
        }
        return null
    }

    private fun goForeground(title: String, popup: Intent?) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once. Its own sound and vibration are disabled because the
        // service plays and vibrates by itself.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(
                CHANNEL,
                "اذان و زنگ طلوع",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                setSound(null, null)
                enableVibration(false)
            }
            nm.createNotificationChannel(ch)
        }
        // The same stop intent serves both the swipe-away delete and the button, so either one
        // ends playback.
        val stop = PendingIntent.getService(
            this, 0,
            Intent(this, SoundService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText("برای قطع صدا «قطع» را بزنید")
            .setOngoing(true)
            .setDeleteIntent(stop)
            .setCategory(Notification.CATEGORY_ALARM)
            .addAction(Notification.Action.Builder(null, "قطع", stop).build())
        if (popup != null) {
            // Request code 1 keeps this PendingIntent separate from the stop intent, which uses 0.
            // The same intent opens the popup on tap or as a full-screen alert.
            val content = PendingIntent.getActivity(
                this,
                1,
                popup,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.setContentIntent(content).setFullScreenIntent(content, true)
        }
        val notif = builder.build()
        // On API 29 and above, the service declares the media playback foreground type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun setActiveAdhan(playback: AdhanPlayback?) {
        // The broadcast is sent only when the value actually changes, and setPackage limits it to
        // this app.
        if (activeAdhan == playback) return
        activeAdhan = playback
        sendBroadcast(Intent(ACTION_ADHAN_CHANGED).setPackage(packageName))
    }

    private fun release() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
        }
        tts = null
        player?.let {
            try { it.stop() } catch (e: Exception) {}
            try { it.release() } catch (e: Exception) {}
        }
        player = null
        vibrator?.cancel()
        vibrator = null
    }

    override fun onDestroy() {
        // Removing every callback cancels both the ten-minute timer and any pending announcement
        // fallback before teardown.
        handler.removeCallbacksAndMessages(null)
        release()
        setActiveAdhan(null)
        sendBroadcast(Intent(ACTION_FINISHED).setPackage(packageName))
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
