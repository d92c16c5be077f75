/*
 * The start: runs the app under Robolectric, doing the host's part and no more. Run by the README's
 * start command (its name keeps it out of the plain test run). The tests start the app the same way.
 */
package com.bravotec.game

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.concurrent.TimeUnit

class AppLauncher : HostTest() {
    @Test
    fun start() {
        val activity = startApp().get()
        val view = activity.mirror()
        idle(4000)
        println("Status: ${activity.status()}")
        println("Buttons: ${activity.views<Button>().joinToString { it.text }}")
        println("Camera: ${view.cameraWidth}x${view.cameraHeight}, rotation ${view.cameraRotation}, front ${view.frontCamera}")
        println("Splash showing: ${activity.splashes() > 0}")
        println("Puzzle: ${view.shards.size} shards, ${view.shards.count { it.locked }} in place")
    }
}

/**
 * What the phone does: its cameras (when it has them), the user's answer to the camera request,
 * media info for the music (Robolectric's media player knows no file), MainActivity through its
 * lifecycle, and the GL surface appearing, as the GL thread would. Waits until the camera is
 * bound when it can be.
 */
fun startApp(cameras: Boolean = true, allowCamera: Boolean = true): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    if (cameras) StandInPhone.addCameras(app)
    if (allowCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // Animations then move frame by frame on Robolectric's clock, as on a phone, not all at once.
    ShadowChoreographer.setPaused(true)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The first frame lays the screen out.
    idle(20)
    val view = controller.get().mirror()
    view.onSurfaceCreated(null, null)
    if (cameras && allowCamera) waitFor { view.cameraWidth > 0 }
    return controller
}

/** Starts each test afresh: the camera provider is process-wide. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    @After
    fun shutDown() {
        ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS)
        // The camera's surface is released when CameraX's answer reaches the main thread.
        waitFor(250) { false }
    }
}

/**
 * Runs the main looper until the condition holds, for at most ms of real time. CameraX answers
 * from its own threads, some after delays on Robolectric's clock, so the clock moves on 10 ms a round.
 */
fun waitFor(ms: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!condition() && System.currentTimeMillis() < end) {
        idle(10)
        Thread.sleep(10)
    }
}

/** Lets time pass on the main looper 100 ms at a time: over one long jump Robolectric's animations stall. */
fun idle(ms: Long) {
    for (step in 0 until ms step 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100, ms - step)))
}

fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())

inline fun <reified T : View> MainActivity.views() = walk(window.decorView).filterIsInstance<T>()

fun MainActivity.mirror() = views<MirrorSurfaceView>().single()

/** The splash overlays lying over the screen's container. */
fun MainActivity.splashes() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).childCount - 1

fun MainActivity.button(label: String) = views<Button>().single { it.text == label }

/** Taps an item of the dialog showing last. */
fun pickInDialog(item: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)

fun MainActivity.status() = views<android.widget.TextView>().first().text.toString()
