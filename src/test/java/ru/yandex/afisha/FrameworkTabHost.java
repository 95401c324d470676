/*
 * Registers empty Robolectric shadows for TabHost and TabHost.TabSpec so the framework's own tab
 * code runs; Host extends ShadowViewGroup so it keeps the view-group shadow behaviour.
 */
package ru.yandex.afisha;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows, named in robolectric.properties, in place of Robolectric's own for TabHost and
 * its TabSpec: the framework's code runs, so the tab labels stand in the TabWidget and a tap on
 * one switches the tab, as on a device.
 */
public final class FrameworkTabHost {

    private FrameworkTabHost() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
