package com.brinotro.tilesbypost;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ShadowTabHost/ShadowTabSpec replace addTab/setIndicator with
 * bookkeeping, so the TabWidget never gets indicator views. Registering these
 * method-less shadows instead (robolectric.properties: shadows=...) lets the real
 * framework TabHost code run, so tabs are inflated, clickable and drawn.
 */
public final class RealTabHostShadows {
    private RealTabHostShadows() {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}
}
