/*
 * Stand-in for the phone's cameras, which Robolectric, the host here, doesn't have: a back and a
 * front camera made with Robolectric's camera shadows, mounted as phones mount them (sensor turned
 * 90 and 270 degrees), with stream sizes that fit the screen. The start and the tests share it.
 */
package com.bravotec.game

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object StandInPhone {
    fun addCameras(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        for ((id, facing, orientation) in listOf(Triple("0", CameraMetadata.LENS_FACING_BACK, 90), Triple("1", CameraMetadata.LENS_FACING_FRONT, 270))) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
                set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720))
                    .addOutputSize(ImageFormat.PRIVATE, Size(640, 480))
                    .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                    // The HAL's BLOB format, 0x21, stands for JPEG here.
                    .addOutputSize(0x21, Size(1920, 1080))
                    .build())
            }
            shadowOf(manager).addCamera(id, characteristics)
        }
    }
}
