/*
 * The helpers play the puzzle with real touch events sent through dispatchTouchEvent. drag presses
 * at a shard's centre where it is drawn, moves to a target and lifts. solve repeats drag on the
 * topmost loose shard until every shard is locked. The tests check the snap radius and the solve's
 * callback, vibration and delayed banner. They also cover the torch following the held shard, the
 * new-game dialog's levels and the sensors' effect on the parallax.
 */
package com.bravotec.game

import android.content.DialogInterface
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor

/** Touches the shard where it lies now, drags it to (x, y), given as fractions of the view, and lets go. */
internal fun MirrorSurfaceView.drag(shard: MirrorSurfaceView.Shard, x: Float, y: Float, release: Boolean = true) {
    // MotionEvent takes pixels, so each fraction of the view is multiplied by its width or height.
    fun touch(action: Int, atX: Float, atY: Float) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, atX * width, atY * height, 0))
    // homeX plus dx is the shard's drawn centre only while the parallax is zero, which holds
    // unless sensor events arrive.
    touch(MotionEvent.ACTION_DOWN, shard.homeX + shard.dx, shard.homeY + shard.dy)
    // The view adds the finger's movement to dx and dy, so the centre lands on (x, y).
    touch(MotionEvent.ACTION_MOVE, x, y)
    if (release) touch(MotionEvent.ACTION_UP, x, y)
}

/** Puts every loose shard home, the topmost first. */
fun MirrorSurfaceView.solve() {
    // Taking the topmost loose shard matters: a press picks the topmost loose shard under the
    // finger, so no other shard can be grabbed instead. Dropping it on home leaves a zero offset,
    // which always snaps.
    while (shards.any { !it.locked }) shards.last { !it.locked }.let { drag(it, it.homeX, it.homeY) }
}

class PuzzleTest : HostTest() {
    @Test
    fun solvingThePuzzleShowsTheTimeBuzzesAndCongratulates() {
        val activity = startApp(cameras = false, allowCamera = false).get()
        val view = activity.mirror()
        var solves = 0
        val solved = view.onSolved
        // The activity's own handler is wrapped, not replaced, so the status, vibration and banner
        // still follow while solves are counted.
        view.onSolved = { solves++; solved?.invoke() }
        // 65 350 ms shows as 1:05.3.
        idle(65_350)
        view.solve()
        assertEquals(1, solves)
        assertEquals("Reality restored · 1:05.3", activity.status())
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.pattern.contentEquals(longArrayOf(0, 45, 55, 90)))
        val banner = activity.views<android.widget.TextView>()[1]
        assertEquals(View.GONE, banner.visibility)
        // The banner stays hidden for 2.2 s after the solve, then shows.
        idle(2200)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Congratulations!\n1:05.3\nHIGH SCORE", banner.text.toString())
        // A new game started before the banner's delay ends keeps the fresh puzzle uncovered.
        activity.button("NEW GAME").performClick()
        pickInDialog(0)
        view.solve()
        activity.button("NEW GAME").performClick()
        pickInDialog(0)
        idle(2200)
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun aShardSnapsOnlyNearHome() {
        val view = startApp().get().mirror()
        var snaps = 0
        view.onSnap = { snaps++ }
        // The last shard is the topmost, so pressing its centre picks it.
        val shard = view.shards.last()
        // A shard starts at least 0.2 of the view from home, so a 0.01 nudge from there cannot
        // snap.
        view.drag(shard, shard.homeX + shard.dx, shard.homeY + shard.dy + 0.01f)
        assertFalse(shard.locked)
        assertEquals(0, snaps)
        // An offset of 0.03 of the width is within the snap radius of 0.06 of the shorter side
        // whenever the view is no more than twice as wide as it is tall.
        view.drag(shard, shard.homeX + 0.03f, shard.homeY)
        assertTrue(shard.locked)
        assertEquals(0f, shard.dx)
        assertEquals(1, snaps)
    }

    @Test
    fun torchLightFollowsThePickedShard() {
        val view = startApp().get().mirror()
        // Level 2 uses the 5 by 5 grid with 14 cracked cells: 25 + 14 = 39 shards, with the torch
        // on.
        view.newPuzzle(2)
        assertTrue(view.torchMode)
        assertEquals(39, view.shards.size)
        val shard = view.shards.last()
        // The shard is not released, so it stays held and the light is read at its dragged centre,
        // (0.3, 0.7), within float error.
        view.drag(shard, 0.3f, 0.7f, release = false)
        assertSame(shard, view.torchShard)
        assertEquals(0.3f, view.light()[0], 1e-4f)
        assertEquals(0.7f, view.light()[1], 1e-4f)
    }

    @Test
    fun newGameDialogSetsEachLevelAndCancelKeepsTheGame() {
        val activity = startApp().get()
        val view = activity.mirror()
        // The loop ends on the easy level, whose shard list the cancel check below compares
        // against.
        for ((level, status) in listOf(1 to "Hard · reassemble 39 shards", 2 to "Very hard · follow the torch shard", 0 to "Easy · reassemble 16 shards")) {
            activity.button("NEW GAME").performClick()
            pickInDialog(level)
            assertEquals(status, activity.status())
            assertEquals(if (level == 0) 16 else 39, view.shards.size)
            assertEquals(level == 2, view.torchMode)
        }
        val shards = view.shards.toList()
        activity.button("NEW GAME").performClick()
        // Cancel cuts no new puzzle, so the list keeps the same shards in the same order.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(shards, view.shards)
    }

    @Test
    fun tiltAndShakeReachTheParallax() {
        // The sensors are added before startApp, because the activity's listeners must be
        // registered on them for the events below to arrive.
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val tilt = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val shake = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        shadowOf(sensors).addSensor(tilt)
        shadowOf(sensors).addSensor(shake)
        val view = startApp().get().mirror()
        // The first reading is the neutral pose; then a tilt of 0.175 g is half the full tilt.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(tilt, floatArrayOf(0f, 0f, 9.8f)).build(), tilt)
        // A tilt of 0.175 g in x from the neutral pose gives a parallax of 0.5, so full tilt is
        // 0.35 g.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(tilt, floatArrayOf(0.175f * 9.80665f, 0f, 9.8f)).build(), tilt)
        assertEquals(0.5f, view.parallaxX, 1e-4f)
        // A linear acceleration of 4 m/s² along x takes 0.077 off parallaxX and leaves y at 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(shake, floatArrayOf(4f, 0f, 0f)).build(), shake)
        assertEquals(0.5f - 0.077f, view.parallaxX, 1e-4f)
        assertEquals(0f, view.parallaxY, 1e-4f)
    }
}
