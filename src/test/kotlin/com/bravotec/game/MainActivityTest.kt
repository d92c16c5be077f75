/*
 * These tests drive MainActivity through startApp. They cover the launch screen, the splash's
 * timing across resumes, the banner, the menu's toggles and About link, the stored high scores and
 * the play clock. Private state is read by reflection, and menu choices are made by tapping items
 * of the dialog showing last. Time passes only through idle on the main looper. Every timed value
 * below is therefore exact on Robolectric's clock.
 */
package com.bravotec.game

import android.content.Context
import android.media.MediaPlayer
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

class MainActivityTest : HostTest() {
    /**
     * Reads the private musicPlayer field by name, so renaming that field breaks these tests when
     * they run, not when they compile.
     */
    private fun MainActivity.music() = MainActivity::class.java.getDeclaredField("musicPlayer").apply { isAccessible = true }.get(this) as MediaPlayer

    /**
     * Opens the menu and returns its items; a following pickInDialog then taps this same dialog,
     * since it is the latest.
     */
    private fun MainActivity.menu(): List<CharSequence> {
        button("MENU").performClick()
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.toList()
    }

    @Test
    fun launchBuildsTheScreenAndFadesTheSplashAfterThreeSeconds() {
        val activity = startApp().get()
        assertEquals("Reassemble the reflection", activity.status())
        assertEquals(listOf("MENU", "NEW GAME", "CAMERA: FRONT"), activity.views<android.widget.Button>().map { it.text.toString() })
        // Launch starts the easy cut: a 4 by 4 grid gives 16 shards, none of them in place.
        assertEquals(16, activity.mirror().shards.count { !it.locked })
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.music()).state)
        assertEquals(1, activity.splashes())
        // The splash is still there at 2.9 s and gone by 3.7 s, so its fade ends between the two.
        idle(2900)
        assertEquals(1, activity.splashes())
        idle(800)
        assertEquals(0, activity.splashes())
    }

    @Test
    fun eachResumeShowsOneSplash() {
        val controller = startApp()
        idle(4000)
        // Each pause and resume leaves exactly one splash; a second resume does not stack another.
        controller.pause().resume()
        assertEquals(1, controller.get().splashes())
        controller.pause().resume()
        assertEquals(1, controller.get().splashes())
        idle(4000)
        assertEquals(0, controller.get().splashes())
    }

    @Test
    fun oneBannerShowsInTheBottomContainer() {
        val activity = startApp().get()
        val banner = activity.views<AdView>().single()
        assertEquals(View.VISIBLE, (banner.parent as View).visibility)
        assertEquals("ca-app-pub-3940256099942544/9214589741", banner.adUnitId)
        // The adaptive width is in dp and must lie between 1 and 360.
        assertTrue(banner.adSize!!.width in 1..360)
    }

    @Test
    fun menuTogglesMusicAndGlitchesAndLinksTheWebsite() {
        val activity = startApp().get()
        assertEquals(listOf("Music on", "Glitches off", "High scores", "About app"), activity.menu())
        // Item 0 turns the music on, looping, and its label then reads Music off.
        pickInDialog(0)
        assertTrue(activity.music().isPlaying && activity.music().isLooping)
        assertEquals("Music off", activity.menu()[0])
        pickInDialog(1)
        assertFalse(activity.mirror().glitchesEnabled)
        assertEquals("Glitches on", activity.menu()[1])
        // Item 3 opens About, whose message must hold a tappable link span.
        pickInDialog(3)
        val message = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message)!!
        assertTrue(message.movementMethod is LinkMovementMethod)
        val links = (message.text as Spanned).getSpans(0, message.text.length, URLSpan::class.java)
        assertEquals(listOf("https://www.puzzle-author.example"), links.map { it.url })
    }

    @Test
    fun highScoresKeepTheFiveFastestAndATieIsNoHighScore() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("high_scores", Context.MODE_PRIVATE)
        // The seed holds an unreadable entry and five times. The final list shows the unreadable
        // entry dropped and only the five fastest kept.
        preferences.edit().putString("scores_easy", "40000,junk,52000,53000,54000,55000").commit()
        // Without a camera the puzzle still runs, and the clock still counts.
        val activity = startApp(cameras = false, allowCamera = false).get()
        // The second TextView on screen is the congratulation banner.
        val banner = activity.views<TextView>()[1]
        for (highScore in listOf(true, false)) {
            activity.button("NEW GAME").performClick()
            pickInDialog(0)
            // 38 s on the looper clock shows as 0:38.0. The 2.2 s idle covers the banner's delay
            // before it shows.
            idle(38_000)
            activity.mirror().solve()
            idle(2200)
            // The first 38 s game beats 40 s and is a high score. The second only ties it, so it
            // gets no HIGH SCORE line, yet both are stored.
            assertEquals("Congratulations!\n0:38.0" + if (highScore) "\nHIGH SCORE" else "", banner.text.toString())
        }
        assertEquals("38000,38000,40000,52000,53000", preferences.getString("scores_easy", ""))
        activity.menu()
        pickInDialog(2)
        val table = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(table, table.startsWith("EASY\n1. 0:38.0\n2. 0:38.0\n3. 0:40.0\n4. 0:52.0\n5. 0:53.0\n\nHARD\nNo scores yet"))
    }

    @Test
    fun playClockBanksTimeAcrossPauseAndSkipsThePause() {
        val controller = startApp(cameras = false, allowCamera = false)
        idle(10_000)
        controller.pause()
        // These 50 s pass while paused and must not be counted.
        idle(50_000)
        controller.resume()
        idle(5000)
        controller.get().mirror().solve()
        // 20 ms of the start's first frame, 10 s before the pause and 5 s after it
        assertEquals("Reality restored · 0:15.0", controller.get().status())
    }
}
