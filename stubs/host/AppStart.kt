// Stand-in for the Android host: Robolectric creates App and MainActivity; this types -Dserver, -Droom and
// -Dname into the fields, taps join, the mic and leave, and prints what the screen shows after each.
package com.wellemex.voice

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, 10 s at most. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((id, key) in listOf(R.id.serverIn to "server", R.id.roomIn to "room", R.id.nameIn to "name")) {
            a.requireViewById<EditText>(id).setText(System.getProperty(key, ""))
        }
        for ((step, id) in listOf("join" to R.id.joinBtn, "mic" to R.id.micBtn, "leave" to R.id.leaveBtn)) {
            a.requireViewById<View>(id).performClick()
            settle { a.requireViewById<TextView>(R.id.statusText).text != a.getString(R.string.connecting) }
            println("── $step ──")
            show(a.window.decorView)
            if (RoomState.room == null) return
        }
    }

    /** Each shown text, a line each; an empty field shows its [hint]. */
    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) println("  " + v.text.ifEmpty { "[${v.hint}]" })
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
