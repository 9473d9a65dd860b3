/*
 * Runs a foreground service that records the front camera and the microphone into video files.
 * startDashcam picks a frame rate and resolution and prepares a MediaRecorder. It then creates a
 * virtual display that draws into the recorder's input surface and shows a presentation on it that
 * holds the camera preview. The asynchronous camera setup later leads to startRecording, and
 * releaseRecording tears it all down and either publishes or discards the file. A generation
 * counter, raised on every start, stop and release, lets late callbacks see that their attempt was
 * abandoned; companion fields publish state to other threads.
 */
package br.com.zalnevel.driver

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.c_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.camera.FutureFunction
import app.overlay.BetaHelper
import app.overlay.CaptureTask
import app.overlay.DashcamRunnable
import app.overlay.DashcamStorage
import app.overlay.DisplayPresentation
import app.overlay.MainExecutor
import app.overlay.RecorderErrorListener
import app.overlay.RecorderInfoListener
import app.overlay.OfferUtils
import app.preview.PreviewView
import compat.ForegroundCompat
import concurrent.ExecutorFactory
import concurrent.FutureHelper
import core.FunctionAdapter
import core.InitResolver
import camera.CameraX
import futures.FutureUtils
import app.recording.RecordingOutput

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Range
import android.view.Surface

import kotlin.math.max
import kotlin.math.min

/**
 * Implements LifecycleOwner itself, so camera use cases can be bound to the service's own
 * lifecycle, which the service drives by hand from onCreate, onStartCommand and onDestroy.
 */
class DashcamService : Service(), LifecycleOwner {
    /**
     * Every runnable posted here runs on the main thread, and onDestroy clears them all with
     * removeCallbacksAndMessages.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val mainExecutor = MainExecutor(this)
    var recorder: MediaRecorder? = null
    var displayManager: DisplayManager? = null
    var virtualDisplay: VirtualDisplay? = null
    var previewDialog: DisplayPresentation? = null
    @JvmField var cameraProvider: ProcessCameraProvider? = null
    var output: RecordingOutput? = null
    /**
     * Becomes true only after recorder.start() succeeds. releaseRecording uses it to decide
     * whether stop() may be called and whether the file is worth keeping.
     */
    var recordingStarted = false
    /**
     * Each start takes the next value, and every stop or release also raises it. A callback that
     * carries an older value is ignored by startRecording.
     */
    @JvmField var generation = 0

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * The channel uses IMPORTANCE_LOW, so its notification makes no sound. Calling
     * createNotificationChannel again with the same id on each create is harmless.
     */
    override fun onCreate() {
        super.onCreate()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "Dashcam de segurança", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Indica quando a câmera frontal e o microfone do Evo Driver estão gravando."
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
        displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Foreground mode is entered before the action is examined. Even a stop request therefore
     * satisfies the requirement that a service started in the foreground must promptly call
     * startForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= 30) {
            ForegroundCompat.startForeground(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // A sticky restart delivers a null intent, which counts as a start.
        val action = intent?.action
        // A stop action, or the dashcam being disabled, clears the setting and returns
        // START_NOT_STICKY so that the system does not recreate the service. Every other path
        // returns START_STICKY.
        if (ACTION_STOP == action || !BetaHelper.isDashcamEnabled(this)) {
            BetaHelper.setDashcamEnabled(this, false)
            stopDashcam()
            return START_NOT_STICKY
        } else if (ACTION_RESTART == action) {
            handler.post(DashcamRunnable(this, 4))
        } else if (!running) {
            handler.post(DashcamRunnable(this, 5))
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Raising the generation first, then dropping queued runnables, keeps any pending delayed
     * runnable or late camera callback from acting on a destroyed service. releaseRecording(true)
     * still keeps a segment that had started.
     */
    override fun onDestroy() {
        generation++
        handler.removeCallbacksAndMessages(null)
        releaseRecording(true)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        running = false
        status = if (BetaHelper.isDashcamEnabled(this)) "Parada" else "Desativada"
        // releaseRecording re-posts the notification; the service is gone, so it is removed.
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    fun startDashcam() {
        if (!BetaHelper.isDashcamEnabled(this)) {
            stopDashcam()
            return
        }

        if (!OfferUtils.hasCapturePermissions(this)) {
            status = "Permita câmera e microfone para iniciar."
            running = false
            updateNotification()
            return
        }

        // The captured value travels through the camera callback to startRecording, which only
        // proceeds if no stop or release has happened since.
        val localGeneration = ++generation
        status = "Preparando câmera…"
        running = false
        actualFps = 0
        actualHeight = 0
        actualWidth = 0
        recordingName = ""
        startedAt = 0L
        updateNotification()

        try {
            val fps = selectFpsRange()
            // Caps the frame rate at 60 when the front camera reaches it, otherwise at 30 or at
            // the camera's lower upper bound. For example, an upper bound of 24 gives min(30, 24)
            // = 24, an upper bound of 10 falls below 15 and becomes 30, and no range at all gives
            // 30.
            val targetFps = if (fps == null) 30 else kotlin.math.min(if (fps.upper >= 60) 60 else 30, fps.upper)
            val selectedFps = if (targetFps >= 15) targetFps else 30
            val size = prepareRecorder(selectedFps)
            // Uses the screen density but never less than 240 dpi.
            val densityDpi = max(240, resources.displayMetrics.densityDpi)
            // The virtual display renders straight into the recorder's surface, so whatever the
            // presentation draws is what gets encoded. OWN_CONTENT_ONLY keeps the device screen
            // from being mirrored into it.
            val display = displayManager!!.createVirtualDisplay(
                "EvoDriverDashcam",
                size[0],
                size[1],
                densityDpi,
                recorder!!.surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
            )
            // The field is assigned before the null check so that releaseRecording can still
            // release a display whose inner display is missing.
            virtualDisplay = display
            if (display == null || display.display == null) {
                throw IllegalStateException("virtual display")
            }
            actualWidth = size[0]
            actualHeight = size[1]
            actualFps = selectedFps
            previewDialog = DisplayPresentation(this, virtualDisplay!!.display)
            previewDialog!!.show()
            startCameraPreview(previewDialog!!.previewView, fps, localGeneration)
        } catch (e: Exception) {
            // Any failure in preparation lands here. stopWithStatus discards the partial output
            // and may schedule another attempt.
            stopWithStatus("Não foi possível iniciar a dashcam: " + OfferUtils.errorMessage(e))
        }
    }

    /**
     * Both generation increments invalidate any pending camera callback before the recorder is
     * freed. Then the service leaves the foreground, removes its notification and stops itself.
     */
    fun stopDashcam() {
        generation++
        releaseRecording(true)
        running = false
        status = if (BetaHelper.isDashcamEnabled(this)) "Parada" else "Desativada"
        stopForeground(true)
        stopSelf()
    }

    fun startCameraPreview(preview: PreviewView, fpsRange: Range<Int>?, localGeneration: Int) {
        val provider = ProcessCameraProvider.g
        // Initialise the shared camera provider only once
        val initFuture = synchronized(provider.a) {
            // The provider's cached future is read and filled under its lock, so concurrent
            // callers share a single initialisation.
            var future = provider.b_2
            if (future == null) {
                val camera = CameraX(this)
                future = FutureHelper.create(InitResolver(2, provider, camera))
                provider.b_2 = future
            }
            future
        }
        val function = FunctionAdapter(4, c_2(0, this))
        val executor = ExecutorFactory.create()
        val future = FutureUtils.transform(initFuture, FutureFunction(22, function), executor)
        // CaptureTask runs on the main executor once the transformed future completes, and it
        // receives the generation so that stale results can be told apart.
        future.addListener(
            CaptureTask(localGeneration, this, future, fpsRange, preview),
            mainExecutor
        )
    }

    /**
     * Tries the stored resolution index first and steps down one index after each failure: 2 is
     * 1920x1080, 1 is 1280x720 and anything lower is 854x480. When every index fails, it rethrows
     * the last error. A negative starting index skips the loop and throws the fallback exception.
     */
    fun prepareRecorder(targetFps: Int): IntArray {
        var lastError: Exception? = null
        var index = BetaHelper.dashcamResolutionIndex(this)
        while (index >= 0) {
            val width = if (index == 2) 1920 else if (index == 1) 1280 else 854
            val height = if (index == 2) 1080 else if (index == 1) 720 else 480
            val rotation = try {
                val wm = getSystemService(WINDOW_SERVICE) as android.view.WindowManager
                wm.defaultDisplay.rotation
            } catch (ignored: Exception) {
                0
            }
            // Rotation 0 or 180, including the default of 0 when the lookup fails, counts as
            // portrait and swaps the size. For example, 1920x1080 becomes 1080x1920.
            val portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
            val out = if (portrait) intArrayOf(height, width) else intArrayOf(width, height)
            try {
                output = DashcamStorage.createRecording(this)
                recordingName = output!!.path
                recorder = MediaRecorder()
                val selectedRecorder = recorder!!
                // MediaRecorder requires this order: sources, then output format, then output file
                // and encoders, with prepare() last. A call out of order throws and moves the loop
                // to the next resolution.
                selectedRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                selectedRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                selectedRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                // A file descriptor from the recording output is preferred. Otherwise the recorder
                // writes to the output's file path.
                val pfd = output!!.descriptor
                if (pfd != null) {
                    selectedRecorder.setOutputFile(pfd.getFileDescriptor())
                } else {
                    selectedRecorder.setOutputFile(output!!.file.getAbsolutePath())
                }
                selectedRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                selectedRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                selectedRecorder.setVideoSize(out[0], out[1])
                selectedRecorder.setVideoFrameRate(targetFps)
                
                // Bitrate steps with pixel count. 1920x1080 is 2,073,600 pixels and gets 6 Mbps,
                // 1280x720 is 921,600 pixels and gets 4 Mbps, and 854x480 gets 2.5 Mbps. At 50 fps
                // or more the rate is multiplied by 1.5, so 1080p at 60 fps gets 9 Mbps.
                val pixels = out[0].toLong() * out[1].toLong()
                var bitrate = 2_500_000
                if (pixels >= 1_900_000L) {
                    bitrate = 6_000_000
                } else if (pixels >= 900_000L) {
                    bitrate = 4_000_000
                }
                if (targetFps >= 50) {
                    bitrate = (bitrate * 1.5).toInt()
                }
                selectedRecorder.setVideoEncodingBitRate(bitrate)
                selectedRecorder.setAudioEncodingBitRate(96_000)
                selectedRecorder.setAudioSamplingRate(44_100)
                selectedRecorder.setAudioChannels(1)
                val preferences = OfferUtils.prefs(this)
                val segmentIndex = preferences.getInt("dashcamSegmentIndex", 0)
                // The stored segment index is clamped to 0..4 before the lookup, and minutes are
                // converted to milliseconds. An entry of 5 gives 300,000 ms. The info listener is
                // then notified when the limit is reached.
                selectedRecorder.setMaxDuration(BetaHelper.SEGMENT_MINUTES[max(0, min(4, segmentIndex))] * 60_000)
                selectedRecorder.setOnInfoListener(RecorderInfoListener(this))
                selectedRecorder.setOnErrorListener(RecorderErrorListener(this))
                selectedRecorder.prepare()
                return out
            } catch (e: Exception) {
                lastError = e
                try {
                    recorder?.release()
                } catch (ignored: Exception) {
                }
                recorder = null
                DashcamStorage.discardRecording(this, output)
                output = null
                recordingName = ""
                index--
            }
        }
        throw (lastError ?: IllegalStateException("Nenhuma resolução compatível"))
    }

    /**
     * Only the first front-facing camera is inspected. The method returns null when there is no
     * front camera, no fps ranges, or an exception.
     */
    fun selectFpsRange(): Range<Int>? {
        try {
            val manager = getSystemService(CAMERA_SERVICE) as CameraManager
            for (id in manager.getCameraIdList()) {
                val characteristics = manager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
                    val ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    if (ranges == null || ranges.isEmpty()) {
                        return null
                    }
                    var best = ranges[0]
                    var sixty: Range<Int>? = null
                    for (range in ranges) {
                        // best keeps the highest upper bound, and ties go to the higher lower
                        // bound. sixty keeps the range containing 60 that has the highest lower
                        // bound. For ranges [15,30], [30,30] and [24,60], both end as [24,60]. For
                        // [7,30] and [30,30], no range contains 60, so best [30,30] is returned.
                        if (range.upper > best.upper || range.upper == best.upper && range.lower > best.lower) {
                            best = range
                        }
                        if (range.lower <= 60 && range.upper >= 60) {
                            if (sixty == null || range.lower > sixty.lower) {
                                sixty = range
                            }
                        }
                    }
                    return sixty ?: best
                }
            }
        } catch (ignored: Exception) {
        }
        return null
    }

    fun startRecording(localGeneration: Int) {
        // Returns without effect if a newer start, a stop or a release happened after this attempt
        // began, or if the dashcam was disabled in the meantime.
        if (localGeneration != generation || recorder == null || !BetaHelper.isDashcamEnabled(this)) {
            return
        }
        try {
            recorder!!.start()
            recordingStarted = true
            running = true
            startedAt = System.currentTimeMillis()
            status = "Gravando"
            updateNotification()
            Thread(DashcamRunnable(this, 3), "evo-dashcam-cleanup").start()
        } catch (e: Exception) {
            stopWithStatus("Não foi possível começar a gravação: " + OfferUtils.errorMessage(e))
        }
    }

    /**
     * Frame producers go first: camera, presentation, then virtual display. That way nothing is
     * still drawing into the recorder's surface when it is stopped. The generation bump
     * invalidates any callback still in flight.
     */
    fun releaseRecording(finish: Boolean) {
        generation++
        try {
            cameraProvider?.f()
        } catch (ignored: Exception) {
        }
        cameraProvider = null
        try {
            previewDialog?.dismiss()
        } catch (ignored: Exception) {
        }
        previewDialog = null
        try {
            virtualDisplay?.release()
        } catch (ignored: Exception) {
        }
        virtualDisplay = null
        // A file is kept only when the caller asks for it, start() had succeeded and stop() does
        // not throw. Otherwise it is discarded.
        var saveSuccess = finish && recordingStarted

        val selectedRecorder = recorder
        if (selectedRecorder != null) {
            if (recordingStarted) {
                try {
                    selectedRecorder.stop()
                } catch (e: Exception) {
                    saveSuccess = false
                }
            }
            try {
                selectedRecorder.reset()
            } catch (ignored: Exception) {
            }
            try {
                selectedRecorder.release()
            } catch (ignored: Exception) {
            }
        }
        recorder = null
        recordingStarted = false

        val selectedOutput = output
        if (selectedOutput != null) {
            if (saveSuccess) {
                try {
                    selectedOutput.descriptor?.close()
                } catch (ignored: Exception) {
                }
                // On API 29+ with a MediaStore uri, clearing IS_PENDING makes the entry visible to
                // other apps. Otherwise a media scan broadcast is sent for the plain file.
                try {
                    val uri = selectedOutput.uri
                    if (Build.VERSION.SDK_INT >= 29 && uri != null) {
                        val values = ContentValues()
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        getContentResolver().update(uri, values, null, null)
                    } else {
                        val file = selectedOutput.file
                        if (file != null && file.exists()) {
                            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                        }
                    }
                } catch (ignored: Exception) {
                }
            } else {
                DashcamStorage.discardRecording(this, selectedOutput)
            }
        }
        output = null
        running = false
        startedAt = 0L
        recordingName = ""
        updateNotification()

        // The cleanup thread is started only after a file was actually kept.
        if (saveSuccess) {
            Thread(DashcamRunnable(this, 6), "evo-dashcam-cleanup").start()
        }
    }

    /**
     * Releases the recording without saving it, keeps the message as the visible status, and posts
     * a runnable 5000 ms later only while the dashcam stays enabled.
     */
    fun stopWithStatus(message: String) {
        status = message
        releaseRecording(false)
        running = false
        updateNotification()
        if (BetaHelper.isDashcamEnabled(this)) {
            handler.postDelayed(DashcamRunnable(this, 7), 5000L)
        }
    }

    /**
     * Reposting under the same id replaces the foreground notification. setOnlyAlertOnce keeps
     * these updates silent.
     */
    fun updateNotification() {
        try {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, buildNotification())
        } catch (ignored: Exception) {
        }
    }

    fun buildNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags)
        // The text depends only on the shared recording flag, so it should be set before
        // updateNotification is called.
        val text = if (running) "Gravando pela câmera frontal" else "Preparando gravação de segurança"
        val builder = Notification.Builder(this, CHANNEL_ID)
        return builder.setSmallIcon(R.drawable.notification_small)
            .setContentTitle("Evo Driver · Dashcam")
            .setContentText(text)
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "evo_dashcam"
        const val NOTIFICATION_ID = 7410
        const val ACTION_RESTART = "br.com.zalnevel.driver.DASHCAM_RESTART"
        const val ACTION_STOP = "br.com.zalnevel.driver.DASHCAM_STOP"
        
        @JvmField @Volatile var running = false
        @JvmField @Volatile var actualWidth = 0
        @JvmField @Volatile var actualHeight = 0
        @JvmField @Volatile var actualFps = 0
        @JvmField @Volatile var startedAt = 0L
        @JvmField @Volatile var recordingName = ""
        @JvmField @Volatile var status = "Desativada"
    }
}
