/*
 * These tests check the camera wiring through startApp. With the camera allowed, the mirror gets
 * the front camera's 640 by 480 buffer turned 270 degrees. A refused or missing camera shows its
 * reason in the status line. The switch button flips between the two cameras. CameraX answers on
 * its own threads, so each check polls with waitFor before asserting.
 */
package com.bravotec.game

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CameraTest : HostTest() {
    @Test
    fun allowedCameraFeedsTheMirrorFromTheFrontCamera() {
        val view = startApp().get().mirror()
        // The stand-in front camera is turned 270 degrees, the back one 90.
        assertEquals(listOf(640, 480, 270), listOf(view.cameraWidth, view.cameraHeight, view.cameraRotation))
    }

    @Test
    fun refusedCameraSaysWhy() {
        val activity = startApp(allowCamera = false).get()
        // When the camera is withheld, startApp does not wait for it, so the test polls until the
        // permission request has been made.
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The test delivers the denial to the activity's callback itself, as the user's answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is needed for the live mirror", activity.status())
    }

    @Test
    fun noCameraSaysItIsUnavailable() {
        val activity = startApp(cameras = false).get()
        waitFor { activity.status() != "Reassemble the reflection" }
        assertEquals("This camera is unavailable", activity.status())
    }

    @Test
    fun switchFlipsBetweenBackAndFrontCamera() {
        val activity = startApp().get()
        val view = activity.mirror()
        // The button names the camera in use, so pressing FRONT moves to the back camera, turned
        // 90 degrees.
        activity.button("CAMERA: FRONT").performClick()
        waitFor { view.cameraRotation == 90 }
        assertFalse(view.frontCamera)
        assertEquals(90, view.cameraRotation)
        activity.button("CAMERA: BACK").performClick()
        waitFor { view.cameraRotation == 270 }
        assertEquals(listOf(true, 270), listOf(view.frontCamera, view.cameraRotation))
    }
}
