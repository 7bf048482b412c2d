package com.welneria.suiteshell

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher would, with Robolectric as the host, and prints the URL it loads. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = (0 until layout.childCount).map(layout::getChildAt).filterIsInstance<WebView>().single()
        println(shadowOf(web).lastLoadedUrl)
    }
}
