package ru.dalvirex.android

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (not a test): does the host's part, launches MainActivity, lets it run for a few seconds and prints
 * the texts and hints on the screen. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Host.launch()
        repeat(150) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        println("== screen")
        Host.views(activity).filterIsInstance<TextView>().forEach { println(if (it is EditText && it.text.isEmpty()) "[${it.hint}]" else it.text) }
    }
}
