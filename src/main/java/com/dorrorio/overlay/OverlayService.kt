/*
 * Runs a foreground service that keeps a clock overlay drawn through OverlayManager and redraws it
 * on a ticker aligned to wall-clock boundaries. Each start command rereads the stored settings and
 * turns the ticker on or stops the service, while a preferences collector and a broadcast receiver
 * react to settings, time, locale and screen changes. All mutable fields are touched from the main
 * thread only, through the main-looper handler, the receiver and coroutines on
 * Dispatchers.Main.immediate. stopForStart compares start ids so that an outdated command cannot
 * stop a service that was started again.
 */
package com.dorrorio.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import com.dorrorio.ClockApplication
import com.dorrorio.R
import com.dorrorio.model.AppLanguage
import com.dorrorio.model.ClockSettings
import com.dorrorio.preferences.AppPreferences
import com.dorrorio.ui.SettingsActivity
import com.dorrorio.util.Diagnostics
import com.dorrorio.util.LanguageResources

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OverlayService : Service() {
    /**
     * Main.immediate keeps coroutine work on the same thread as the handler and receiver, so the
     * plain var fields below need no locking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferences: AppPreferences get() = (application as ClockApplication).preferences
    private val handler = Handler(Looper.getMainLooper())
    private var settings: ClockSettings? = null
    private var manager: OverlayManager? = null
    private var active = false
    private var registered = false
    private var commandJob: Job? = null
    private var firstShown = false
    /**
     * Holds the id of the newest onStartCommand and stays 0 until the first one; command jobs and
     * stopForStart compare against it.
     */
    private var latestStartId = 0
    /**
     * Holds the language the current notification was built in; promote skips rebuilding while it
     * matches, and resetting it to null forces the next promote to post again.
     */
    private var foregroundLanguage: AppLanguage? = null

    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            if (active && settings != null && getSystemService(PowerManager::class.java).isInteractive) {
                // Worked example: with a 15 s interval at a time whose millis % 15000 is 7300, the
                // delay is 7700 ms, so the next tick lands exactly on the boundary.
                val interval = if (settings?.seconds == true) 1_000L else 15_000L
                // Schedule the next tick on the next wall-clock interval boundary.
                handler.postDelayed(this, interval - System.currentTimeMillis() % interval)
            }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Cancelling the pending tick first keeps a single tick chain; on SCREEN_OFF nothing
            // is rescheduled until SCREEN_ON runs the ticker again.
            handler.removeCallbacks(ticker)
            if (intent?.action != Intent.ACTION_SCREEN_OFF) ticker.run()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Counts the instance before anything can fail, so hasInstances is true even for a create
        // that then stops; onDestroy decrements it.
        running.incrementAndGet()
        try {
            promote()
            manager = OverlayManager(this)
        } catch (error: RuntimeException) {
            Diagnostics.failure(this, R.string.error_foreground, error)
            // No command has run yet, so latestStartId is 0 and stopForStart takes the stopSelf
            // path. The receiver is never registered here, so registered stays false for
            // onDestroy.
            stopForStart(latestStartId)
            return
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_LOCALE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
        registered = true
        scope.launch {
            try {
            preferences.settings.collect {
                // The first emission always counts as a change because settings is still null;
                // promote still returns early if the notification already uses that language.
                val languageChanged = settings?.language != it.language
                settings = it
                if (languageChanged) promote()
                Diagnostics.event("Settings Restore / Update")
                handler.removeCallbacks(ticker)
                // Disabling only removes the overlay here; stopping the service is left to start
                // commands and stopForStart.
                if (!it.enabled) manager?.remove()
                else if (active) ticker.run()
            }
            } catch (error: Exception) {
                // Cancellation is rethrown so that cancelling the scope in onDestroy is not
                // reported as a failure.
                if (error is CancellationException) throw error
                Diagnostics.failure(this@OverlayService, R.string.error_service_read, error)
                stopForStart(latestStartId)
            }
        }
    }

    private fun promote() {
        // Before the first settings arrive, the last stored language picks the notification
        // strings.
        val language = settings?.language ?: preferences.lastKnownLanguage
        if (foregroundLanguage == language) return
        val strings = LanguageResources.context(this, language)
        val notifications = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notifications.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                strings.getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // UPDATE_CURRENT refreshes an existing pending intent with the same request code; the open
        // and stop intents use codes 0 and 1 so they stay distinct.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, SettingsActivity::class.java),
            flags
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, OverlayService::class.java).setAction(ACTION_STOP),
            flags
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
        else Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
        val notification = builder
            .setSmallIcon(R.drawable.ic_clock)
            .setContentTitle(strings.getString(R.string.notification_title))
            .setContentText(strings.getString(R.string.notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(
                Notification.Action.Builder(
                    null,
                    strings.getString(R.string.stop_clock),
                    stop
                ).build()
            )
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else startForeground(1, notification)
        foregroundLanguage = language
        Diagnostics.event("Foreground Service started")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        // Only the newest command job may keep running; the startId check after the suspending
        // read below also drops a superseded command.
        commandJob?.cancel()
        commandJob = scope.launch {
            try {
                promote()
                // Writing enabled=false makes the read below see a disabled state and stop; the
                // collector also removes the overlay.
                if (intent?.action == ACTION_STOP) {
                    preferences.update { it.copy(enabled = false) }
                }
                val latest = preferences.settings.first()
                // A newer start command supersedes this one.
                if (startId != latestStartId) return@launch
                settings = latest
                // Called a second time because the freshly read settings may carry a different
                // language than the fallback used above.
                promote()
                if (!latest.enabled) {
                    stopForStart(startId)
                    return@launch
                }
                active = true
                handler.removeCallbacks(ticker)
                ticker.run()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Diagnostics.failure(this@OverlayService, R.string.error_reconcile, error)
                stopForStart(startId)
            }
        }
        Diagnostics.event("Service reconcile command id=$startId")
        // With START_STICKY the system may restart the service with a null intent, which
        // reconciles from stored settings like a plain start.
        return START_STICKY
    }

    private fun refresh() {
        val current = settings ?: return
        if (!active || !current.enabled) return
        // The overlay permission is checked on every tick because the user can revoke it while the
        // service runs.
        if (!Settings.canDrawOverlays(this)) {
            Diagnostics.failure(this, R.string.error_permission_removed)
            stopForStart(latestStartId)
            return
        }
        try {
            manager!!.show(current)
            // The first successful draw clears any earlier diagnostic failure.
            if (!firstShown) {
                Diagnostics.clear(this)
                firstShown = true
            }
        } catch (error: RuntimeException) {
            Diagnostics.failure(this, R.string.error_overlay, error)
            stopForStart(latestStartId)
        }
    }

    private fun stopForStart(startId: Int) {
        // Worked example: if commands 3 and 4 arrive and the job for 3 calls this, it returns at
        // once because the latest id is 4.
        if (startId != latestStartId) return
        // stopSelfResult returns false when a newer start id exists, and the service then keeps
        // its overlay and notification.
        if (startId != 0 && !stopSelfResult(startId)) return
        active = false
        handler.removeCallbacks(ticker)
        manager?.remove()
        removeForegroundNotification()
        foregroundLanguage = null
        // Id 0 only comes from onCreate before any command, so the service is stopped without an
        // id check.
        if (startId == 0) stopSelf()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        manager?.remove()
        // The manager is rebuilt after a configuration change and redrawn at once so the overlay
        // uses the new configuration.
        manager = OverlayManager(this)
        refresh()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        active = false
        handler.removeCallbacksAndMessages(null)
        // The guard skips unregistering when onCreate failed before registering the receiver.
        if (registered) unregisterReceiver(receiver)
        scope.cancel()
        manager?.remove()
        removeForegroundNotification()
        Diagnostics.event("Foreground Service destroyed")
        running.decrementAndGet()
        super.onDestroy()
    }

    private fun removeForegroundNotification() {
        // STOP_FOREGROUND_REMOVE exists from API 24; older releases use the boolean overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }

    companion object {
        const val ACTION_STOP = "com.dorrorio.STOP"
        private const val CHANNEL = "floating_clock"
        /**
         * Counts created but not yet destroyed instances in this process; hasInstances reads it.
         */
        private val running = AtomicInteger(0)
        val hasInstances: Boolean get() = running.get() > 0
    }
}
