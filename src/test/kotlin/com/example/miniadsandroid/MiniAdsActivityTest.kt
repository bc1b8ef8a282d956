package com.example.miniadsandroid

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MiniAdsActivityTest {

    private fun launch(url: String = "https://ads.example/x", seconds: Int = 0, uaSuffix: String? = null):
        ActivityController<MiniAdsActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MiniAdsActivity::class.java)
            .putExtra("url", url).putExtra("countdownSeconds", seconds).putExtra("uaSuffix", uaSuffix)
        return Robolectric.buildActivity(MiniAdsActivity::class.java, intent).create()
    }

    private fun root(activity: MiniAdsActivity) = activity.web.parent as FrameLayout

    private fun closeButton(activity: MiniAdsActivity) =
        ((root(activity).getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun screenLoadsTheUrlAndCountsDownBeforeClosing() {
        val activity = launch(seconds = 5, uaSuffix = " MiniAds/1").get()
        assertEquals("https://ads.example/x", shadowOf(activity.web).lastLoadedUrl)
        assertEquals(Color.WHITE, (root(activity).background as ColorDrawable).color)
        assertTrue(activity.web.settings.userAgentString.endsWith(" MiniAds/1"))
        assertEquals("Sedang menampilkan iklan…", ShadowToast.getTextOfLatestToast())

        val button = closeButton(activity)
        assertEquals("5", button.text)
        assertFalse(button.isEnabled)
        button.performClick()
        assertFalse(activity.isFinishing)

        idle(5)
        assertEquals("✕", button.text)
        assertTrue(button.isEnabled)
        button.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
