package com.nordavo.viewsource;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric, its host here, as a launcher (no -Durl) or a browser
 * (-Durl=ADDRESS) would, closes the first-run changelog as a new user would, and prints what the
 * screen then shows. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewSourceStart {
    @Test
    public void start() {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : ViewerHarness.view(url);
        ViewSourceActivity activity = Robolectric.buildActivity(ViewSourceActivity.class, intent).setup().get();
        AlertDialog changelog = ViewerHarness.dialog();
        ViewerHarness.click(changelog, AlertDialog.BUTTON_POSITIVE);

        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != changelog && shown != activity.pdLoading) {
            ShadowAlertDialog dialog = shadowOf((AlertDialog) shown);
            System.out.println("Dialog: " + dialog.getTitle());
            System.out.println(dialog.getView() instanceof TextView ? ((TextView) dialog.getView()).getText() : dialog.getMessage());
        } else {
            System.out.println("Title: " + activity.curTitle);
            System.out.println("Type: " + activity.curType + (activity.isRss ? " (rss)" : ""));
            System.out.println(ViewerHarness.shown(activity));
        }
    }
}
