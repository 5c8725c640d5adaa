/*
 * Carries one screen capture with its source app, the URLs visible on screen and the time of
 * capture.
 */
package kr.co.ixrario.data

import android.graphics.Bitmap

data class CapturedItem(
    val bitmap: Bitmap,
    val sourcePackageName: String?,
    val visibleUrls: List<String>,
    val capturedAt: Long = System.currentTimeMillis()
)
