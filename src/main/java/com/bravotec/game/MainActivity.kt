/*
 * Runs the camera mirror puzzle. It builds the whole interface in code, feeds a live camera
 * preview into the MirrorSurfaceView texture, and turns motion sensor readings into parallax for
 * that view. The camera starts only once two things exist: the view's SurfaceTexture, which
 * arrives through onCameraTextureReady, and the ProcessCameraProvider, which arrives through its
 * future. Whichever comes last triggers startCamera. Puzzle events from the view are posted to the
 * UI thread to play sounds, vibrate and record the finish time. Play time is split into banked and
 * running parts across pause and resume, and the five best times per difficulty are stored in
 * SharedPreferences.
 */
package com.bravotec.game

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.SurfaceTexture
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class MainActivity : ComponentActivity(), SensorEventListener {
    private var provider: ProcessCameraProvider? = null
    /**
     * Holds the texture the mirror view hands over. It is null until then, and startCamera returns
     * early while it is null.
     */
    private var cameraSurface: SurfaceTexture? = null
    private lateinit var mirrorView: MirrorSurfaceView
    private lateinit var status: TextView
    private lateinit var completionText: TextView
    /**
     * The banner's pending delayed show, kept so that a new game can cancel it.
     */
    private var completionBanner: Runnable? = null
    private lateinit var rootShell: FrameLayout
    /**
     * Prevents splash overlays from stacking. It is set before an overlay is added and cleared
     * only when that overlay's fade-out removes it.
     */
    private var splashVisible = false
    /**
     * Toggled by the camera button. startCamera reads it each time it binds the camera.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT

    private var musicPlayer: MediaPlayer? = null
    private var musicEnabled = false
    private var glitchesEnabled = true
    private var soundPool: SoundPool? = null
    /**
     * SoundPool sample ids. Zero means nothing is loaded, and playEffect ignores zero.
     */
    private var clickSound = 0
    private var finishSound = 0
    /**
     * 0 is easy, 1 is hard, and any other value is very hard. It chooses the dialog's preselected
     * item, the status text, the puzzle passed to the view and the score key.
     */
    private var difficulty = 0
    /**
     * Play time banked from earlier resumed stretches. activeStartedAt is the elapsedRealtime when
     * the current stretch began, or 0 while paused, so the total is the bank plus (now minus
     * start) only when start is above zero.
     */
    private var activeElapsedMs = 0L
    private var activeStartedAt = 0L
    private lateinit var sensorManager: SensorManager
    /**
     * The first sensor the device offers from game rotation vector, rotation vector and
     * accelerometer. It supplies sustained tilt, while accelerationSensor supplies short shake
     * impulses.
     */
    private var motionSensor: Sensor? = null
    private var accelerationSensor: Sensor? = null
    /**
     * The first reading after each resume, taken as neutral. Tilt is measured against it, and
     * onResume clears it so the phone's current pose becomes the new zero.
     */
    private var baseline: FloatArray? = null
    /**
     * Tilt values lie in -1..1 and come from orientation. Impulse values are smoothed linear
     * acceleration clamped to ±0.35. sendMotion adds the two for each axis.
     */
    private var tiltX = 0f; private var tiltY = 0f; private var impulseX = 0f; private var impulseY = 0f
    private lateinit var adContainer: FrameLayout
    private var adView: AdView? = null
    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity is started. A denial leaves only a message.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else status.text = "Camera permission is needed for the live mirror"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws behind the system bars. The insets listener below pads the container by
        // the bar sizes so that the controls stay reachable.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // Falls back from game rotation vector to rotation vector to the plain accelerometer, and
        // stays null if none exists.
        motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

        val container = LinearLayout(this).apply {
            setBackgroundColor(Color.rgb(8, 10, 13))
            orientation = LinearLayout.VERTICAL
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        val gamePlane = FrameLayout(this)
        // Zero height with weight 1 lets the game plane take all the height left after the button
        // bar and the ad container.
        container.addView(gamePlane, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))


        mirrorView = MirrorSurfaceView(this).apply {
            // The texture may be delivered off the main thread. Storing it and trying the camera
            // both happen on the UI thread.
            onCameraTextureReady = { texture ->
                runOnUiThread { cameraSurface = texture; startCamera() }
            }
            onSnap = {
                runOnUiThread {
                    vibrate(false)
                    playEffect(clickSound)
                }
            }
            onSelect = {
                runOnUiThread {
                    playEffect(clickSound, 0.3f)
                }
            }
            onSolved = {
                runOnUiThread {
                    // Finish time is the bank plus the running stretch, for example 61000 + 4350 =
                    // 65350 ms, shown as "1:05.3". saveScore runs at once. The banner waits 2200
                    // ms and then fades in over 450 ms.
                    val finished=activeElapsedMs+if(activeStartedAt>0L) SystemClock.elapsedRealtime()-activeStartedAt else 0L; val highScore=saveScore(finished); status.text="Reality restored · ${formatTime(finished)}"; vibrate(true); playEffect(finishSound); completionText.postDelayed(Runnable { completionText.text="Congratulations!\n${formatTime(finished)}${if(highScore) "\nHIGH SCORE" else ""}"; completionText.alpha=0f; completionText.visibility=View.VISIBLE; completionText.animate().alpha(1f).setDuration(450).start() }.also { completionBanner = it }, 2200)
                }
            }
        }
        gamePlane.addView(mirrorView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        status = TextView(this).apply {
            text = "Reassemble the reflection"
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            // The 108dp end padding keeps the text clear of the 100dp menu button pinned top-end
            // with its 6dp margin.
            setPadding(dp(16), dp(12), dp(108), dp(12))
            setBackgroundColor(Color.argb(150, 8, 10, 13))
        }
        gamePlane.addView(status, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        completionText = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 28f
            gravity = Gravity.CENTER
            setShadowLayer(18f, 0f, 0f, Color.rgb(80, 220, 255))
            visibility = View.GONE
        }
        // Covers the whole game plane but stays GONE until a puzzle is solved or a new game hides
        // it again.
        gamePlane.addView(completionText, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val menu = controlButton("MENU").apply {
            textSize = 10f
            setOnClickListener { showMainMenu() }
        }
        gamePlane.addView(
            menu,
            FrameLayout.LayoutParams(dp(100), dp(46), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(4)
                marginEnd = dp(6)
            }
        )

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(5), dp(8), dp(5))
            setBackgroundColor(Color.rgb(13, 17, 22))
        }
        val newGame = controlButton("NEW GAME").apply {
            setOnClickListener { showNewGameDialog() }
        }
        val switchCamera = controlButton("CAMERA: FRONT").apply {
            setOnClickListener {
                // Flips the lens, tells the view whether the feed is front-facing, relabels the
                // button and rebinds. startCamera unbinds the old camera first.
                lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
                mirrorView.setFrontCamera(lensFacing == CameraSelector.LENS_FACING_FRONT)
                text = if (lensFacing == CameraSelector.LENS_FACING_FRONT) "CAMERA: FRONT" else "CAMERA: BACK"
                startCamera()
            }
        }
        bar.addView(newGame, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(3) })
        bar.addView(switchCamera, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginStart = dp(3) })
        container.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        adContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            foregroundGravity = Gravity.CENTER
            visibility = View.GONE
        }
        container.addView(adContainer, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        rootShell = FrameLayout(this).apply {
            addView(container, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // The launch splash sets the flag so that the onResume that follows onCreate does not add
        // a second overlay.
        splashVisible = true
        val splash = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(ImageView(this@MainActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(assets.open("img/title_background.jpg").use { BitmapFactory.decodeStream(it) })
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val logo = ImageView(this@MainActivity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(assets.open("img/title.jpg").use { BitmapFactory.decodeStream(it) })
                // Additive blending (PLUS from Q onward, PorterDuff ADD before it) makes the
                // logo's dark pixels add nothing, so only its bright parts show over the
                // background. The paint takes effect through the hardware layer.
                val brightLogoPaint=Paint().apply { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) blendMode=BlendMode.PLUS else @Suppress("DEPRECATION") xfermode=PorterDuffXfermode(PorterDuff.Mode.ADD) }
                setLayerType(View.LAYER_TYPE_HARDWARE,brightLogoPaint)
            }
            // Starts at zero width because the splash width is unknown before layout. The posted
            // block sets the logo to half the splash width, and reassigning layoutParams requests
            // a new layout.
            addView(logo, FrameLayout.LayoutParams(0, WRAP_CONTENT, Gravity.CENTER))
            post {
                logo.layoutParams.width=width/2
                logo.layoutParams=logo.layoutParams
                logo.animate().scaleX(1.55f).scaleY(1.55f).setDuration(1800).start()
            }
        }
        rootShell.addView(splash, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(rootShell)
        // Holds the splash for 3000 ms, fades it over 650 ms, then removes it and clears the flag.
        splash.animate().alpha(0f).setStartDelay(3000).setDuration(650).withEndAction { rootShell.removeView(splash); splashVisible = false }.start()

        startMusic()
        loadSoundEffects()
        loadBannerOnce()

        // The provider resolves on the main executor. The permission check then either starts the
        // camera or asks for access, and the launcher callback starts it on a grant.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            provider = providerFuture.get()
            ensurePermission()
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Repeats the launch splash on each resume, with a 2400 ms logo zoom. It returns before the UI
     * is built or while another splash is still showing.
     */
    private fun showResumeSplash() {
        if (!::rootShell.isInitialized || splashVisible) return
        splashVisible = true
        val splash = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(ImageView(this@MainActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(assets.open("img/title_background.jpg").use { BitmapFactory.decodeStream(it) })
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val logo = ImageView(this@MainActivity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(assets.open("img/title.jpg").use { BitmapFactory.decodeStream(it) })
                val brightLogoPaint=Paint().apply { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) blendMode=BlendMode.PLUS else @Suppress("DEPRECATION") xfermode=PorterDuffXfermode(PorterDuff.Mode.ADD) }
                setLayerType(View.LAYER_TYPE_HARDWARE,brightLogoPaint)
            }
            addView(logo, FrameLayout.LayoutParams(0, WRAP_CONTENT, Gravity.CENTER))
            post {
                logo.layoutParams.width=width/2
                logo.layoutParams=logo.layoutParams
                logo.animate().scaleX(1.55f).scaleY(1.55f).setDuration(2400).start()
            }
        }
        rootShell.addView(splash, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        splash.animate().alpha(0f).setStartDelay(3000).setDuration(650).withEndAction {
            rootShell.removeView(splash)
            splashVisible = false
        }.start()
    }

    /**
     * Prepares the looping track synchronously but starts it only when music is enabled, which is
     * off by default, so the menu toggle is what first starts it. Errors are logged, and later
     * calls reach the player through safe calls.
     */
    private fun startMusic() {
        try {
            val song = assets.openFd("dystalgia_song.mp3")
            musicPlayer = MediaPlayer().apply {
                setDataSource(song.fileDescriptor, song.startOffset, song.length)
                isLooping = true
                setVolume(0.55f, 0.55f)
                prepare()
                if (musicEnabled) start()
            }
            song.close()
        } catch (error: Exception) { Log.e(TAG, "Background music could not be started", error) }
    }

    /**
     * The pool plays at most three effects at once. The ids returned by load are stored straight
     * into the fields that playEffect reads.
     */
    private fun loadSoundEffects() {
        val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val pool = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attributes).build()
        assets.openFd("click.mp3").use { clickSound = pool.load(it.fileDescriptor, it.startOffset, it.length, 1) }
        assets.openFd("finish.mp3").use { finishSound = pool.load(it.fileDescriptor, it.startOffset, it.length, 1) }
        soundPool = pool
    }

    private fun playEffect(soundId: Int, volume: Float = 1f) {
        // Priority 1, no loop, normal rate. The same volume is used for left and right.
        if (soundId != 0) soundPool?.play(soundId, volume, volume, 1, 0, 1f)
    }

    /**
     * Uses VibratorManager from API 31 and the legacy service before it, and does nothing on
     * devices without a vibrator.
     */
    private fun vibrate(solved: Boolean) {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The solve pattern waits 0 ms, buzzes 45, pauses 55 and buzzes 90, and -1 means it
            // does not repeat. A snap is a single 28 ms pulse at amplitude 110 out of 255.
            if (solved) vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 45, 55, 90), -1))
            else vibrator.vibrate(VibrationEffect.createOneShot(28, 110))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(if (solved) 150L else 28L)
        }
    }

    /**
     * Picking a level resets the bank to zero and starts the clock now, hides the completion
     * banner, cancels its pending show and asks the view for a fresh puzzle. Cancel leaves the
     * current game running.
     */
    private fun showNewGameDialog() {
        AlertDialog.Builder(this)
            .setTitle("New game")
            .setSingleChoiceItems(arrayOf("Easy · 16 large shards", "Hard · 39 shards", "Very hard · torch mode"), difficulty) { dialog, choice ->
                difficulty = choice; activeElapsedMs = 0L; activeStartedAt = SystemClock.elapsedRealtime()
                completionText.removeCallbacks(completionBanner); completionText.visibility = View.GONE
                status.text = when(difficulty){0->"Easy · reassemble 16 shards";1->"Hard · reassemble 39 shards";else->"Very hard · follow the torch shard"}
                mirrorView.newPuzzle(difficulty); dialog.dismiss()
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * The first two labels show the opposite of the current state, so tapping them toggles it. The
     * index order in the list must match the when branches.
     */
    private fun showMainMenu() {
        val items = arrayOf(if (musicEnabled) "Music off" else "Music on", if(glitchesEnabled)"Glitches off" else "Glitches on", "High scores", "About app")
        AlertDialog.Builder(this).setTitle("Me, the Puzzle").setItems(items){_,i->when(i){0->{musicEnabled=!musicEnabled; if(musicEnabled)musicPlayer?.start() else musicPlayer?.pause()};1->{glitchesEnabled=!glitchesEnabled; mirrorView.setGlitchesEnabled(glitchesEnabled)};2->showHighScores();3->showAbout()}}.show()
    }

    /**
     * Linkify turns web addresses in the text into spans. The message view exists only after
     * show(), so its movement method is set afterwards to make those spans tappable.
     */
    private fun showAbout() {
        val message = SpannableString("Me, the Puzzle uses your phone camera to turn yourself into a puzzle to solve.\n\nThe idea came to me as I, myself, a person living with bipolar disorder, extreme memory fragmentation, and aphantasia (the inability to form mental images), am extremely fragmented and trying to reconstruct myself.\n\nAuthor: Jane Doe\nWebsite: https://www.puzzle-author.example")
        Linkify.addLinks(message, Linkify.WEB_URLS)
        val dialog = AlertDialog.Builder(this).setTitle("About Me, the Puzzle").setMessage(message).setPositiveButton("Close", null).show()
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Reads a comma list of times and drops pieces that do not parse, so an empty string gives an
     * empty list. A time counts as a high score only if the list is empty or the time is strictly
     * below the best; a tie does not count. The five fastest times are kept.
     */
    private fun saveScore(milliseconds: Long): Boolean {
        val key = when(difficulty){0->"scores_easy";1->"scores_hard";else->"scores_very_hard"}
        val preferences = getSharedPreferences("high_scores", MODE_PRIVATE)
        val scores = preferences.getString(key, "").orEmpty().split(',').mapNotNull{it.toLongOrNull()}.toMutableList()
        // With stored "40000,52000" and a finish of 38000, this is true, and the list becomes
        // "38000,40000,52000".
        val highScore = scores.isEmpty() || milliseconds < (scores.minOrNull() ?: Long.MAX_VALUE)
        scores += milliseconds
        preferences.edit().putString(key, scores.sorted().take(5).joinToString(",")).apply()
        return highScore
    }

    private fun showHighScores() {
        val preferences = getSharedPreferences("high_scores", MODE_PRIVATE)
        // Parses a stored list the same way saveScore does and numbers it from 1, or says there
        // are no scores yet.
        fun table(key:String)=preferences.getString(key,"").orEmpty().split(',').mapNotNull{it.toLongOrNull()}.let{ if(it.isEmpty()) "No scores yet" else it.mapIndexed{i,t->"${i+1}. ${formatTime(t)}"}.joinToString("\n") }
        AlertDialog.Builder(this).setTitle("High scores").setMessage("EASY\n${table("scores_easy")}\n\nHARD\n${table("scores_hard")}\n\nVERY HARD\n${table("scores_very_hard")}").setPositiveButton("Close",null).show()
    }

    /**
     * Formats as minutes, two-digit seconds and tenths, so 65350 ms gives seconds 65 and prints
     * "1:05.3".
     */
    private fun formatTime(milliseconds: Long): String { val seconds=milliseconds/1000; return "%d:%02d.%01d".format(seconds/60,seconds%60,(milliseconds%1000)/100) }

    /**
     * Builds at most one banner. The width comes from the container in pixels, or from the screen
     * width before layout, and is converted to dp with a floor of 1.
     */
    private fun loadBannerOnce() {
        if (adView != null) return
        val density = resources.displayMetrics.density
        val widthDp = ((adContainer.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels) / density).toInt().coerceAtLeast(1)
        val adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(this, widthDp)
        val banner = AdView(this).apply {
            setAdSize(adSize)
            // Debug builds request the public test unit.
            adUnitId = if (BuildConfig.DEBUG) ADMOB_TEST_BANNER_ID else "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"
            adListener = object : AdListener() {
                override fun onAdLoaded() { adContainer.visibility = View.VISIBLE; Log.i(ADS_TAG, "Anchored adaptive banner loaded: ${this@apply.adSize}") }
                override fun onAdFailedToLoad(error: LoadAdError) { Log.e(ADS_TAG, "Banner failed to load: code=${error.code}, message=${error.message}") }
                override fun onAdImpression() { Log.i(ADS_TAG, "Banner impression recorded") }
                override fun onAdClicked() { Log.i(ADS_TAG, "Banner clicked") }
                override fun onAdOpened() { Log.i(ADS_TAG, "Banner overlay opened") }
                override fun onAdClosed() { Log.i(ADS_TAG, "Banner overlay closed") }
            }
        }
        adContainer.addView(banner, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        Log.i(ADS_TAG, "Loading anchored adaptive banner; width=${widthDp}dp, debug=${BuildConfig.DEBUG}")
        banner.loadAd(AdRequest.Builder().build())
        adView = banner
    }

    private fun controlButton(label:String)=Button(this).apply{
        text=label; textSize=13f; isAllCaps=false; minHeight=dp(48); setTextColor(Color.rgb(235,247,251))
        // The outline is drawn in a 100 by 52 box. PathShape scales that box to whatever bounds
        // the button gets.
        val crackedEdge=Path().apply{moveTo(4f,10f);lineTo(25f,1f);lineTo(96f,6f);lineTo(91f,42f);lineTo(67f,51f);lineTo(8f,46f);close()}
        background=ShapeDrawable(PathShape(crackedEdge,100f,52f)).apply{paint.color=Color.rgb(28,45,56);paint.style=Paint.Style.FILL_AND_STROKE;paint.strokeWidth=1.5f;paint.setShadowLayer(6f,1f,2f,Color.argb(150,65,190,225))}
        // Software rendering here lets the shadow layer set on the shape's paint appear.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null)
        // Grows the button by 8% on press and restores it on release or cancel. The listener
        // returns false so that normal click handling still runs.
        setOnTouchListener{v,e->when(e.actionMasked){MotionEvent.ACTION_DOWN->v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(80).start();MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL->v.animate().scaleX(1f).scaleY(1f).setDuration(180).start()};false}
    }

    private fun ensurePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
        else permissionRequest.launch(Manifest.permission.CAMERA)
    }

    /**
     * Needs both the provider and the texture, and returns quietly until both exist. unbindAll
     * comes first so that a lens switch or a repeated call replaces the preview instead of adding
     * another.
     */
    private fun startCamera() {
        val cameraProvider = provider ?: return
        val texture = cameraSurface ?: return
        cameraProvider.unbindAll()
        val preview = Preview.Builder().setTargetRotation(Surface.ROTATION_0).build().apply {
            setSurfaceProvider { request ->
                val size = request.resolution
                // Sizes the texture buffer to the resolution CameraX picked. The same size and
                // rotation are passed to the view whenever transformation info arrives.
                texture.setDefaultBufferSize(size.width, size.height)
                request.setTransformationInfoListener(ContextCompat.getMainExecutor(this@MainActivity)) { info ->
                    mirrorView.setCameraGeometry(size.width, size.height, info.rotationDegrees)
                }
                val surface = Surface(texture)
                // The surface is released once CameraX reports it is done with it.
                request.provideSurface(surface, ContextCompat.getMainExecutor(this@MainActivity)) { surface.release() }
            }
        }
        try {
            val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
            // Binding to this activity's lifecycle stops and restarts the camera with it. Any
            // failure shows a message rather than crashing.
            cameraProvider.bindToLifecycle(this, selector, preview)
        } catch (error: Exception) {
            status.text = "This camera is unavailable"
            Log.e(TAG, "Camera binding failed", error)
        }
    }

    override fun onResume() {
        // Starts a new timing stretch, shows the splash and clears the baseline and all motion
        // values, so the pose at resume reads as level.
        super.onResume(); activeStartedAt=SystemClock.elapsedRealtime(); showResumeSplash(); baseline=null; tiltX=0f; tiltY=0f; impulseX=0f; impulseY=0f
        motionSensor?.let{ sensorManager.registerListener(this,it,SensorManager.SENSOR_DELAY_GAME) }
        // The linear acceleration sensor is registered separately only when it is a different
        // object from motionSensor.
        accelerationSensor?.takeIf{it!==motionSensor}?.let{sensorManager.registerListener(this,it,SensorManager.SENSOR_DELAY_GAME)}
        if (::mirrorView.isInitialized) mirrorView.onResume()
        adView?.resume()
        if (musicEnabled) musicPlayer?.start()
    }
    /**
     * Banks the running stretch and zeroes the start so that a solve while paused counts only
     * banked time. unregisterListener(this) drops both sensors.
     */
    override fun onPause() { if(activeStartedAt>0L)activeElapsedMs+=SystemClock.elapsedRealtime()-activeStartedAt; activeStartedAt=0L; sensorManager.unregisterListener(this); adView?.pause(); musicPlayer?.pause(); if (::mirrorView.isInitialized) mirrorView.onPause(); super.onPause() }
    override fun onDestroy() { adView?.destroy(); adContainer.removeAllViews(); adView=null; musicPlayer?.release(); musicPlayer=null; soundPool?.release(); soundPool=null; super.onDestroy() }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    override fun onSensorChanged(event: SensorEvent) {
        if (!::mirrorView.isInitialized) return
        // Shake input is divided by 8, clamped to ±0.35 and smoothed at a rate of 0.22. X is
        // negated. For example, ax = 4 gives -0.5, clamped to -0.35, and moves an impulse of 0 to
        // -0.077.
        if (event.sensor.type==Sensor.TYPE_LINEAR_ACCELERATION){impulseX+=((-event.values[0]/8f).coerceIn(-.35f,.35f)-impulseX)*.22f;impulseY+=((event.values[1]/8f).coerceIn(-.35f,.35f)-impulseY)*.22f;sendMotion();return}
        // The accelerometer gives each axis as a fraction of gravity. Rotation vectors become a
        // rotation matrix and then azimuth and pitch in radians.
        val (x,y)=if(event.sensor.type==Sensor.TYPE_ACCELEROMETER)floatArrayOf(event.values[0]/SensorManager.GRAVITY_EARTH,event.values[1]/SensorManager.GRAVITY_EARTH)else FloatArray(9).also{SensorManager.getRotationMatrixFromVector(it,event.values)}.let{FloatArray(3).also{o->SensorManager.getOrientation(it,o)}.let{o->floatArrayOf(o[0],o[1])}}
        val start=baseline?:floatArrayOf(x,y).also{baseline=it}
        // Each axis is the wrapped change from the baseline divided by 0.35 rad and clamped, so
        // 0.175 rad gives 0.5 and anything past 0.35 rad gives the full value of 1.
        tiltX=(angleDelta(x,start[0])/.35f).coerceIn(-1f,1f); tiltY=(angleDelta(y,start[1])/.35f).coerceIn(-1f,1f); sendMotion()
    }
    /**
     * Wraps the difference into -π..π so crossing the ±π seam does not jump. For 3.1 against -3.1,
     * the raw 6.2 becomes about -0.083.
     */
    private fun angleDelta(value:Float,start:Float)=atan2(sin(value-start),cos(value-start))
    /**
     * The sum of tilt and impulse is clamped again, because each alone may already reach ±1.
     */
    private fun sendMotion(){mirrorView.setParallax((tiltX+impulseX).coerceIn(-1f,1f),(tiltY+impulseY).coerceIn(-1f,1f))}
    /**
     * Converts density-independent pixels to whole screen pixels, truncating the fraction.
     */
    private fun dp(value:Int)=(value*resources.displayMetrics.density).toInt()
    companion object {
        // Log tags for general events and for banner events.
        private const val TAG = "BravoTec"
        private const val ADS_TAG = "BravoTecAds"
        // Google's public test ad unit for anchored adaptive banners
        private const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/9214589741"
    }
}
