package kr.co.ixrario

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Room works on its own threads: idle the paused main looper until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
