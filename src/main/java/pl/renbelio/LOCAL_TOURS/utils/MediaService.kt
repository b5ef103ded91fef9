/*
 * Plays one stored MP3 track at a time through a single MediaPlayer and mirrors its state in a
 * media notification. Bound clients get the service through MediaBinder and call playTrack,
 * playPauseTrack or seekTo, while notification buttons send intents back to this service that
 * onStartCommand routes through handleIntent to those same methods. Playback begins asynchronously
 * in onPrepared, and on completion the notification switches to a play button. A call-state
 * listener pauses playback when the phone rings and resumes it when the line goes idle. onUnbind
 * releases the player and stops listening, and onRebind runs onCreate again to build a fresh
 * player.
 */
package pl.renbelio.LOCAL_TOURS.utils

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.KITKAT_WATCH
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat

import java.io.File

import pl.renbelio.LOCAL_TOURS.MainActivity
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.contentFolder
import pl.renbelio.LOCAL_TOURS.models.Track

@SuppressLint("LogNotTimber")
class MediaService : Service(), MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * Created in onCreate, released in onUnbind and recreated by onRebind.
     */
    private var player: MediaPlayer? = null
    /**
     * Set by playTrack; while it is null, playPauseTrack does nothing and onCompletion posts no
     * notification.
     */
    private var playingTrack: Track? = null
    private val mediaBind = MediaBinder()
    private var notificationManager: NotificationManager? = null
    /**
     * Id of the last track passed to playTrack, or -1 until one has been played.
     */
    var trackId = -1
    /**
     * True only when a ringing call paused playback, so the idle state resumes just what the call
     * interrupted; playPauseTrack also writes this field.
     */
    private var wasPlaying = false
    private var phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: Pause music
                if (player != null && player!!.isPlaying) {
                    player!!.pause()
                    wasPlaying = true
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                //Not in call: Play music
                if (wasPlaying && player != null) {
                    player!!.start()
                    wasPlaying = false
                }
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

    /**
     * Returns "id. name" once a track is set (track 3 named Castle gives "3. Castle"), an empty
     * string if a player exists without a track, and the select-recording text when there is no
     * player.
     */
    fun getNowPlayingTitle(): String {
        return if (player != null && playingTrack != null) {
            playingTrack?.id.toString() + ". " + playingTrack?.name
        } else {
            if (player != null) {""
            } else getString(R.string.select_recording)
        }
    }

    /**
     * These four getters read the player directly and need it to be non-null; position and
     * trackLength are in milliseconds, the same unit seekTo takes.
     */
    val isPlaying: Boolean
        get() = player!!.isPlaying

    val isNotPlaying: Boolean
        get() = player!!.isPlaying.not()

    val position: Int
        get() = player!!.currentPosition

    val trackLength: Int
        get() = player!!.duration


    /**
     * Any Throwable is caught and ignored, so a failure partway through leaves the later steps
     * undone.
     */
    override fun onCreate() {
        super.onCreate()
        try {
            player = MediaPlayer()
            initializeMediaPlayer()
            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name: CharSequence = "audio"
                val importance = NotificationManager.IMPORTANCE_LOW
                // Id and name are both "audio", which must match the setChannelId value used in
                // initializeNotification.
                val mChannel = NotificationChannel(name.toString(), name, importance)
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager!!.createNotificationChannel(mChannel)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Notification button intents arrive here; a null intent is skipped and the start mode from
     * super is returned.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            handleIntent(intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The partial wake lock keeps the CPU running while audio plays with the screen off, and the
     * three listeners route prepared, completion and error events back to this service.
     */
    private fun initializeMediaPlayer() {
        if (player != null) {
            player!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            player!!.setOnPreparedListener(this)
            player!!.setOnCompletionListener(this)
            player!!.setOnErrorListener(this)
        }
    }

    fun playTrack(track: Track, audioName: String) {
        try {
            // reset returns the player to the idle state so a new data source can be set even
            // while another track is playing.
            player!!.reset()
            // playingTrack and trackId change before the source loads, so they are updated even if
            // loading then fails.
            playingTrack = track.clone()
            trackId = track.id

            // For example, an audioName of intro resolves to <external files
            // dir>/<contentFolder>/Content/Tracks/intro.mp3.
            val path = File(
                "${this.getExternalFilesDir(null)!!.toString()}${File.separator}${contentFolder}/Content/Tracks/$audioName.mp3"
            )
            try {
                player!!.setDataSource(path.absolutePath)
                // prepareAsync returns at once; onPrepared starts playback when preparation
                // finishes.
                player!!.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
                // Returning here means no notification is posted for a file that could not be set
                // as the source.
                return
            }
            // Posted right away with a pause button, before preparation has finished.
            initializeNotification(
                playingTrack!!.id, playingTrack!!.name,
                generateAction(
                    android.R.drawable.ic_media_pause,
                    "Pause",
                    ACTION_PAUSE
                )
            )
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Always posts under id 0, so each call replaces the previous notification; only the
     * older-platform branch attaches the tap intent that opens MainActivity.
     */
    private fun initializeNotification(
        id: Int,
        title: String,
        action: Notification.Action?
    ) {
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        if (SDK_INT >= LOLLIPOP) {
            val notificationView = Notification.MediaStyle()
            val notification: Notification = Notification.Builder(applicationContext)
                .setContentTitle("$id. $title")
                .setContentText(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setStyle(notificationView)
                .addAction(
                    generateAction(
                        android.R.drawable.ic_media_rew,
                        getString(R.string.rewind),
                        ACTION_REWIND
                    )
                )
                .addAction(action)
                .addAction(
                    generateAction(
                        android.R.drawable.ic_media_ff,
                        getString(R.string.forward),
                        ACTION_FAST_FORWARD
                    )
                ).apply {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setChannelId("audio")
                    }
                }
                .build()
            notificationManager!!.notify(0, notification)
        } else {
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext)
                .setContentIntent(pendingIntent)
                .setContentTitle("$id. $title")
                .setContentText(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
            notificationManager!!.notify(
                0,
                builder.build()
            )
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not just id 0.
     */
    fun cancelNotification() {
        if (notificationManager != null) {
            notificationManager!!.cancelAll()
        }
    }

    /**
     * Builds a button whose PendingIntent starts this service with intentAction, which
     * onStartCommand hands to handleIntent; below KitKat Watch it returns null. All buttons share
     * request code 1, but their differing actions keep each PendingIntent distinct.
     */
    private fun generateAction(
        icon: Int,
        title: String,
        intentAction: String
    ): Notification.Action? {
        var notificationAction: Notification.Action? = null
        if (SDK_INT >= KITKAT_WATCH) {
            //start self
            val serviceIntent = Intent(applicationContext, MediaService::class.java)
            serviceIntent.action = intentAction
            val pendingIntent = PendingIntent.getService(
                applicationContext,
                1,
                serviceIntent,
                0
            )
            notificationAction = Notification.Action.Builder(
                icon,
                title, pendingIntent
            ).build()
        }
        return notificationAction
    }

    /**
     * Toggles playback only when both the player and a track exist, and returns whether it is now
     * playing; with no track it returns false. The local wasPlaying holds the return value and is
     * separate from the field.
     */
    fun playPauseTrack(): Boolean {
        var wasPlaying = false
        try {
            if (player != null && playingTrack != null && player!!.isPlaying) {
                player!!.pause()
                // Clearing the field after a manual pause keeps a later idle call state from
                // restarting playback.
                this.wasPlaying = false
                wasPlaying = false
                cancelNotification()
                initializeNotification(
                    playingTrack!!.id, playingTrack!!.name,
                    generateAction(
                        android.R.drawable.ic_media_play,
                        getString(R.string.play),
                        ACTION_PLAY
                    )
                )
            } else if (player != null && playingTrack != null && !player!!.isPlaying) {
                player!!.start()
                this.wasPlaying = true
                cancelNotification()
                initializeNotification(
                    playingTrack!!.id, playingTrack!!.name,
                    generateAction(
                        android.R.drawable.ic_media_pause, getString(R.string.pause),
                        ACTION_PAUSE
                    )
                )
                wasPlaying = true
            }
        } catch (ignored: Throwable) {
        }
        return wasPlaying
    }

    fun seekTo(progress: Int) {
        if (player != null) {
            player!!.seekTo(progress)
        }
    }

    /**
     * ACTION_PLAY toggles only while paused, so pressing it again never pauses, whereas
     * ACTION_PAUSE toggles unconditionally. Seeks move 5000 ms from the current position, so at
     * 12000 ms rewind asks for 7000.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null && intent.action != null) {
            val action = intent.action
            if (action!!.equals(ACTION_PLAY, ignoreCase = true)) {
                if (isNotPlaying) {
                    playPauseTrack()
                }
            } else if (action.equals(ACTION_PAUSE, ignoreCase = true)) {
                playPauseTrack()
            } else if (action.equals(ACTION_FAST_FORWARD, ignoreCase = true)) {
                seekTo(position + 5000)
            } else if (action.equals(ACTION_REWIND, ignoreCase = true)) {
                seekTo(position - 5000)
            }
        }
    }

    /**
     * Every client receives the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return mediaBind
    }

    /**
     * Lets clients bound in the same process call this service instance directly.
     */
    inner class MediaBinder : Binder() {
        val service: MediaService
            get() = this@MediaService
    }

    /**
     * The player is released here; onRebind makes a new one for the next client.
     */
    override fun onUnbind(intent: Intent): Boolean {
        if (player != null) {
            player!!.stop()
            player!!.release()
        }
        cancelNotification()
        val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // LISTEN_NONE unregisters the call listener so a later call no longer touches the released
        // player.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        // true asks for onRebind when a client binds again.
        return true
    }

    override fun onRebind(intent: Intent) {
        // Rebuilds the player, its listeners, the call listener and the channel; this also runs
        // Service.onCreate again.
        onCreate()
    }

    /**
     * After a track ends, the notification offers Play, and a later start plays the track again
     * from the beginning.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (playingTrack != null) {
            cancelNotification()
            initializeNotification(
                playingTrack!!.id, playingTrack!!.name,
                generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY)
            )
        }
    }

    /**
     * Returning false makes MediaPlayer invoke onCompletion as well, so the notification switches
     * to Play.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        return false
    }

    override fun onPrepared(mediaplayer: MediaPlayer) {
        mediaplayer.start()
    }

    /**
     * Shared by generateAction and handleIntent, which compares them ignoring case.
     */
    companion object {
        const val ACTION_PLAY = "action_play"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_REWIND = "action_rewind"
        const val ACTION_FAST_FORWARD = "action_fast_foward"
    }
}
