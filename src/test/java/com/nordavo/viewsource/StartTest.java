/*
 * Checks the first-run sequence. A fresh start shows the changelog asset, and its OK leads to the
 * open-URL dialog. A second start, after dialog tracking is reset, goes straight to the open-URL
 * prompt. The activity is built directly instead of through the harness's start, so no app_code is
 * written beforehand.
 */
package com.nordavo.viewsource;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends ViewerHarness {
    @Test
    public void firstStartShowsTheChangelogThenOpenUrlAndALaterStartGoesStraightThere() {
        Intent main = new Intent(Intent.ACTION_MAIN);
        ViewSourceActivity first = Robolectric.buildActivity(ViewSourceActivity.class, main).setup().get();
        assertEquals("file:///android_asset/changelog.html", shadowOf((WebView) view(dialog())).getLastLoadedUrl());
        click(dialog(), BUTTON_POSITIVE);
        assertEquals(first.getString(R.string.dlg_open_url_ttl), shadowOf(dialog()).getTitle());

        // Clears the recorded dialogs so that dialog() returns only what the second start shows.
        ShadowDialog.reset();
        Robolectric.buildActivity(ViewSourceActivity.class, main).setup();
        assertEquals(first.getString(R.string.dlg_open_url_prompt), shadowOf(dialog()).getMessage());
    }
}
