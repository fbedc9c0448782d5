/*
 * Runs a foreground service that plays one track at a time, from a URL or from an app asset copied
 * to the cache, and shows a media-style notification with a single play/pause button. Intents
 * built with ServiceIntent carry an action and the request JSON in the "data" extra, and
 * onStartCommand dispatches "play", "pause", "resume" and "stop". onCreate posts a placeholder
 * notification at once. Each play, pause or resume then replaces it under the same
 * NOTIFICATION_ID, and the button's intent carries the opposite action. The players and timers
 * maps each hold at most one entry, under "current", and a countdown of playTime seconds ends
 * playback by stopping the whole service.
 */
package com.calvetra.plugin.audio.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.media.app.NotificationCompat.MediaStyle
import java.io.File
import java.io.FileOutputStream

class AudioPlayerForegroundService : Service() {

    companion object {
        private const val TAG = "AudioPlayerService"
        /**
         * Every notification here is posted under this one id, so each startForeground replaces
         * the previous notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 3
        private const val SESSION_ID = 0xFFFF
        /**
         * The same id serves to create the channel and to build every notification; for example,
         * package "a.b" gives "a.b Notification Channel".
         */
        fun channelId(context: Context) = context.packageName + " Notification Channel"
    }

    /**
     * Only the key "current" is used, so this holds at most one player; stopAudio releases and
     * clears it.
     */
    private val players: HashMap<String, MediaPlayer> = HashMap()
    private val timers: HashMap<String, CountDownTimer> = HashMap()
    /**
     * Session behind the latest media notification; createNotification replaces it and onDestroy
     * releases it.
     */
    private var session: MediaSessionCompat? = null

    /**
     * The request JSON travels in the "data" extra. The default "{}" parses to an AudioPlayerData
     * whose getters give empty strings, 0 and false.
     */
    class ServiceIntent(context: Context, data: String = "{}") : Intent(context, AudioPlayerForegroundService::class.java) {
        init {
            putExtra("data", data)
        }
    }

    override fun onCreate() {
        super.onCreate()

        createChannel()
    }

    private fun createChannel() {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        val appName = packageName
        val channelName = "$appName  Notification Channel Name"
        // Notification channels exist only from API 26; on older versions the notification is
        // posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    channelId(this),
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "$appName Foreground Service Notification"
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.importance = NotificationManager.IMPORTANCE_MIN
            channel.vibrationPattern = longArrayOf(0L)
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)

        }
        // Runs from onCreate, so the service is in the foreground with a placeholder right after
        // startForegroundService, before any action is handled.
        startForeground(NOTIFICATION_ID, createNotificationStub(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // With START_STICKY the system may restart the service with a null intent; then action is
        // "" and data is "{}", and no branch below runs.
        val action = intent?.action ?: ""

        val data = intent?.getStringExtra("data") ?: "{}"

        Log.d(TAG, "onStartCommand: action: $action, data: $data")

        val audioPlayerData = AudioPlayerData(data)

        when (action) {

            "play" -> {
                // A new play first stops and releases any current player, so only one track sounds
                // at a time.
                stopAudio()
                startForeground(NOTIFICATION_ID, createNotification(this, audioPlayerData, action))
                playAudio(audioPlayerData)
            }
            "pause" -> {
                startForeground(NOTIFICATION_ID, createNotification(this, audioPlayerData, action))
                pauseAudio()
            }
            "resume" -> {
                startForeground(NOTIFICATION_ID, createNotification(this, audioPlayerData, action))
                resumeAudio()
            }
            "stop" -> {
                stopAll()
            }
        }

        return START_STICKY
    }

    private fun stopAll() {
        stopAudio()
        // The flag form of stopForeground needs API 24; below that, the foreground notification
        // goes away when stopSelf ends the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        stopSelf() // Stop the service
    }

    private fun createNotification(context: Context, playerData: AudioPlayerData, action: String): Notification {
        val appContext = context.applicationContext

        // If anything in the try block throws, the catch returns this base builder with only
        // title, text and small icon.
        val builder = NotificationCompat.Builder(this, channelId(this))
                .setContentTitle(playerData.title())
                .setContentText(playerData.description())
                .setSmallIcon(R.drawable.status_bar_icon)

        var notification: Notification

        try {
            val pm = appContext.packageManager
            val packageName = appContext.packageName
            val icon = pm.getApplicationIcon(packageName)
            val drawableAsBitmap = icon.toBitmap()
            // Only the newest notification's session stays; the one that it replaces is released.
            session?.release()
            val mediaSession = MediaSessionCompat(context, "tag").apply {
                isActive = true
                setMetadata(MediaMetadataCompat.Builder().apply {
                    putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, drawableAsBitmap)
                    putString(MediaMetadataCompat.METADATA_KEY_TITLE, playerData.title())
                    putString(MediaMetadataCompat.METADATA_KEY_ARTIST, playerData.description())
                }.build())
            }
            session = mediaSession

            val intent = pm.getLaunchIntentForPackage(packageName) ?: Intent()

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra("actionId", "click")

            // The icon shows what the button will do: after "play" or "resume" a pause icon, after
            // "pause" a play icon.
            val actionIcon = when (action) {
                "play", "resume" -> {
                    R.drawable.ic_pause
                }
                "pause", "stop" -> {
                    R.drawable.ic_play
                }
                else -> R.drawable.ic_close
            }

            // The button sends the opposite action: play or resume leads to "pause", and pause
            // leads to "resume". The same JSON goes along, so the next notification keeps the
            // title and text.
            val actionIntent = ServiceIntent(this, playerData.toString()).apply {
                this.action = when (action) {
                    "play", "resume" -> "pause"
                    "pause" -> "resume"
                    else -> "stop"
                }
            }


            // A random request code in 1..100000 keeps this PendingIntent apart from the content
            // and delete intents built for the same notification.
            val actionPendingIntent = PendingIntent.getService(context, (1..100000).random(), actionIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)


            // Ongoing with auto-cancel off keeps the notification up. If it is dismissed anyway,
            // the delete intent sends "stop", which ends playback and the service.
            notification = builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(false)
                    .setLargeIcon(pm.getApplicationIcon(packageName).toBitmap())
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setLocalOnly(true)
                    .addAction(NotificationCompat.Action(actionIcon, "action", actionPendingIntent))
                    .setContentIntent(PendingIntent.getActivity(context, (1..100000).random(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(
                            MediaStyle()
                                    .setShowActionsInCompactView(0)
                                    .setMediaSession(mediaSession.sessionToken)
                    )
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setDeleteIntent(
                            PendingIntent.getService(context, (1..100000).random(), ServiceIntent(this, playerData.toString()).apply {
                                this.action = "stop"
                            }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    )
                    .build()
        } catch (e: Throwable) {
            Log.e(TAG, "createNotification: error: $e")
            notification = builder.build()
        }
        return notification
    }

    private fun createNotificationStub(context: Context): Notification {
        val appContext = context.applicationContext

        val builder = NotificationCompat.Builder(this, channelId(this))

        val pm = appContext.packageManager
        val packageName = appContext.packageName
        // The stub shows the app label with "Preparing..." until the first play, pause or resume
        // notification replaces it.
        val appName = context.applicationInfo.loadLabel(pm)

        val notification: Notification

        val intent = pm.getLaunchIntentForPackage(packageName) ?: Intent()

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("actionId", "click")

        notification = builder.setContentTitle(appName)
                .setContentText("Preparing...")
                .setSmallIcon(R.drawable.status_bar_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setLargeIcon(pm.getApplicationIcon(packageName).toBitmap())
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setLocalOnly(true)
                .setContentIntent(PendingIntent.getActivity(context, (1..100000).random(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_ALARM)
                .build()

        return notification
    }

    private fun playAudio(playerData: AudioPlayerData) {
        try {

            // The timer starts before the player is built, so the countdown includes preparation.
            // A playTime of 0 gives a zero-length timer that finishes at once and calls stopAll.
            startPlayTimer(playerData)
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                // Registered before preparing, so a stop, pause or new play that comes meanwhile
                // (or a failing setup) reaches and releases it.
                players["current"] = this
                // Playback begins as soon as preparation ends; pauseAudio clears this listener and
                // resumeAudio sets it again.
                setOnPreparedListener {
                    this.start()
                }

                // This can throw for a missing asset or a rejected cache name; the catch below
                // then ends the service.
                val path = providePath(playerData)

                Log.d(TAG, "playAudio: path: $path")

                isLooping = playerData.loop()

                setDataSource(path)

                // Asynchronous preparation keeps URL buffering off the calling thread.
                prepareAsync()
            }


        } catch (e: Exception) {
            Log.e(TAG, "playAudio: error: ${e.message}")
            // Nothing can play, so the notification and the timer go with the service.
            stopAll()
        }
    }

    private fun providePath(playerData: AudioPlayerData): String {
        // URLs go to MediaPlayer unchanged. Any other path names an asset, which is copied to a
        // real file because setDataSource(String) takes a file path or URL.
        if (!playerData.isUrl()) {
            // Example: title "Rain", assetPath "public/" and path "rain.mp3" copy asset
            // "public/rain.mp3" to "<cacheDir>/Rain.mp3". A file left from an earlier play is
            // deleted first.
            cacheFile(playerData.title() + ".mp3").let {
                if (it.exists()) {
                    it.deleteRecursively()
                }

                // The whole asset is read into memory and written in one call.
                FileOutputStream(it).use { output ->
                    resources.assets.open(playerData.assetPath() + playerData.path()).use { input ->
                        output.write(input.readBytes())
                    }
                }

                return it.absolutePath
            }
        } else {
            return playerData.path()
        }
    }

    /**
     * Resolves the name against the canonical cacheDir and requires the result to lie strictly
     * inside it. Names like "../x" throw IllegalArgumentException, which playAudio catches and
     * logs before it stops the service.
     */
    private fun cacheFile(name: String): File {
        val base = cacheDir.canonicalFile
        val file = File(base, name).canonicalFile
        if (!file.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return file
    }

    private fun startPlayTimer(playerData: AudioPlayerData) {

        // Cancels any running countdown, so an older timer can't end the new track early.
        timers.forEach { (_, countDown) ->
            countDown.cancel()
        }

        timers.clear()

        // playTime is in seconds, so 90 gives 90000 ms, ticking each second. onTick does nothing,
        // and onFinish stops everything.
        timers["current"] = object : CountDownTimer(playerData.playTime() * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                stopAll()
            }
        }
        timers["current"]?.start()

    }

    private fun stopAudio() {
        try {
            players.forEach { (_, player) ->
                player.apply {
                    // A player still preparing can't be paused or stopped; release ends it in any
                    // state.
                    try {
                        pause()
                        stop()
                    } catch (e: IllegalStateException) {
                        Log.e(TAG, "stopAudio: error: ${e.message}")
                    }
                    release()
                }
            }
            // Cleared so a later pause or resume finds no released player.
            players.clear()
        } catch (e: Throwable) {
            Log.e(TAG, "stopAudio: error: ${e.message}")
        }
    }

    private fun pauseAudio() {
        try {
            // With no current player, the loop does nothing and the notification alone changes.
            players.forEach { (_, player) ->
                // A player still preparing would start once prepared; without the listener it
                // stays paused until resumed.
                player.setOnPreparedListener(null)
                player.pause()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "pauseAudio: error: ${e.message}")
        }
    }

    private fun resumeAudio() {
        try {
            players.forEach { (_, player) ->
                player.setOnPreparedListener { player.start() }
                player.start()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "resumeAudio: error: ${e.message}")
        }
    }

    override fun onDestroy() {
        // Cancelling here keeps a pending countdown from calling stopAll after the service is
        // destroyed.
        timers.forEach { (_, countDown) ->
            countDown.cancel()
        }
        session?.release()
        stopAudio()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is not supported; the service is only driven by started intents.
        return null
    }
}
