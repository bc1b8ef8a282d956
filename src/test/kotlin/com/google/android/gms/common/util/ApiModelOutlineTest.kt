/*
 * Calls each overload of the imported Wrappers class on real Material, Flutter and video views, a
 * real activity and a class loader, then asserts on the platform property each call is paired
 * with. The views are built on a MaterialComponents-themed context, because Material widgets
 * refuse a context without that theme.
 */
package com.google.android.gms.common.util

import android.media.AudioManager
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillId
import android.view.contentcapture.ViewNode
import android.widget.VideoView
import com.google.android.material.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.textfield.TextInputLayout
import com.unity3d.services.ads.video.VideoPlayerView
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.common.util.`zzb$$ExternalSyntheticApiModelOutline0` as Wrappers

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlineTest {
    private val context =
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    @Test
    fun wrappersForwardToThePlatformCallsOnRealInstances() {
        val field = TextInputLayout(context)
        assertEquals(field.autofillId, Wrappers.m(field))
        // The structure is built directly with an autofill id, virtual id 7 and flags 0, so its
        // node's class name can be read back.
        val structure = ViewNode.ViewStructureImpl(AutofillId(1), 7L, 0)
        Wrappers.m(field, structure, 0)
        assertEquals(field.accessibilityClassName, structure.node.className)

        val appBar = AppBarLayout(context)
        Wrappers.m(appBar, true)
        assertTrue(appBar.isKeyboardNavigationCluster)
        val navigation = BottomNavigationView(context).apply { menu.add("Home") }
        // The first child of BottomNavigationView is its menu view; the single Home item gives one
        // item view inside it.
        val item = (navigation.getChildAt(0) as ViewGroup).getChildAt(0) as NavigationBarItemView
        Wrappers.m(item, false)
        assertFalse(item.defaultFocusHighlightEnabled)

        val activity = Robolectric.buildActivity(FlutterActivity::class.java).create().get()
        assertSame(activity.onBackInvokedDispatcher, Wrappers.m(activity))
        val flutterView = FlutterView(context)
        Wrappers.m(flutterView, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, flutterView.importantForAutofill)
        val video = VideoPlayerView(context)
        Wrappers.m(video, AudioManager.AUDIOFOCUS_NONE)
        // VideoView keeps its audio focus type in a private field, so it is read by reflection.
        val focusType = VideoView::class.java.getDeclaredField("mAudioFocusType").apply { isAccessible = true }
        assertEquals(AudioManager.AUDIOFOCUS_NONE, focusType.getInt(video))

        val parent = javaClass.classLoader
        // Only the returned loader's parent is checked; the path is not expected to exist.
        assertSame(parent, Wrappers.m("/nonexistent.apk", parent).parent)
        // Two calls are expected to return distinct objects.
        assertNotSame(Wrappers.m(), Wrappers.m())
    }
}
