/*
 * Static helpers that each make one call on the object passed in, covering autofill, focus,
 * keyboard navigation, back dispatch and audio focus, or build a new class loader or resources
 * loader.
 */
package com.google.android.gms.common.util;

import android.content.res.loader.ResourcesLoader;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.window.OnBackInvokedDispatcher;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;
import com.unity3d.services.ads.video.VideoPlayerView;

import dalvik.system.DelegateLastClassLoader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final class zzb$$ExternalSyntheticApiModelOutline0 {
    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    /**
     * DelegateLastClassLoader looks in its own path before the parent, so classes in dexPath win over
     * same-named ones in parent.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static void m_2() {
    }

    /**
     * When isCluster is true, keyboard navigation treats the app bar and its descendants as one
     * cluster that cluster-jump keys move between.
     */
    public static void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * Passing false stops the view drawing the platform's default highlight when it gains focus.
     */
    public static void m(NavigationBarItemView navigationBarItemView, boolean enabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void m(VideoPlayerView videoPlayerView, int focusGain) {
        videoPlayerView.setAudioFocusRequest(focusGain);
    }

    /**
     * mode takes one of View's IMPORTANT_FOR_AUTOFILL_* constants, which decide whether autofill
     * looks at this view and its children.
     */
    public static void m(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static void m$1() {
    }

    /**
     * Unlike the overload that fills the plain structure, this fills the virtual-structure
     * variant.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }

    /**
     * Each call returns a separate loader that starts with no resource providers.
     */
    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }
}
