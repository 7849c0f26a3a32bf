package ru.tordetro.dating

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import ru.tordetro.dating.server.ApiServer

/**
 * The README's start command: runs the API replacement on local port 8080 (or -Dport), launches
 * the launcher activity under Robolectric, the Android host here, and prints what its first screen
 * shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        System.setProperty("dating.api.url", ApiServer.start(Integer.getInteger("port", 8080)))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("API replacement: " + System.getProperty("dating.api.url"))
        println("Screen: " + activity.javaClass.simpleName)
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
