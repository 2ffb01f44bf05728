package com.nordavo.viewsource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends ViewerHarness {
    @Test
    public void firstStartShowsChangelogThenOpenUrlLaterStartsGoStraightThere() {
        Intent main = new Intent(Intent.ACTION_MAIN);
        ViewSourceActivity first = Robolectric.buildActivity(ViewSourceActivity.class, main).setup().get();
        AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/changelog.html",
                shadowOf((android.webkit.WebView) shadowOf(changelog).getView()).getLastLoadedUrl());
        changelog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(first.getString(R.string.dlg_open_url_ttl), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        ShadowDialog.reset();
        Robolectric.buildActivity(ViewSourceActivity.class, main).setup();
        assertEquals(first.getString(R.string.dlg_open_url_ttl), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }
}
