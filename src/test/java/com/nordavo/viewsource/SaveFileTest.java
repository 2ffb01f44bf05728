/*
 * Checks the save flow from the viewer's menu. It covers the save dialog's title and prefilled
 * folder and name, the written file, the error path for a folder that does not exist, and the
 * names suggested from the current URL. Files go under a JUnit temporary folder, whose path is
 * typed into field 1 before OK is pressed.
 */
package com.nordavo.viewsource;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SaveFileTest extends ViewerHarness {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void saveWritesTheSourceToTheChosenFile() throws Exception {
        page("/dir/page.php", "text/html", "<title>P</title>");
        ViewSourceActivity activity = open(url("/dir/page.php"));
        menu(activity, R.id.menu_item_save_file);
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.menu_save_file), shadowOf(dialog).getTitle());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), field(dialog, 1).getText().toString());
        // From /dir/page.php the suggestion keeps only the last path segment and appends .html,
        // following the rules that the third test spells out.
        assertEquals("page.php.html", field(dialog, 3).getText().toString());
        field(dialog, 1).setText(folder.getRoot().getPath());
        click(dialog, BUTTON_POSITIVE);
        // The file must hold curHtml exactly; the bytes are decoded here with the platform's
        // default charset.
        assertEquals(activity.curHtml, new String(Files.readAllBytes(new File(folder.getRoot(), "page.php.html").toPath())));
        assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedWriteShowsTheErrorWhoseOkReopensTheSaveDialog() {
        page("/a.html", "text/html", "<title>A</title>");
        ViewSourceActivity activity = open(url("/a.html"));
        menu(activity, R.id.menu_item_save_file);
        // A folder that is never created makes the write fail, and its name must appear in the
        // error text.
        field(dialog(), 1).setText(new File(folder.getRoot(), "missing").getPath());
        click(dialog(), BUTTON_POSITIVE);
        assertTrue(((TextView) view(dialog())).getText().toString().contains("missing"));
        // OK on the error brings the save dialog back with the name it suggested before.
        click(dialog(), BUTTON_POSITIVE);
        assertEquals("a.html", field(dialog(), 3).getText().toString());
    }

    @Test
    public void suggestedNameKeepsKnownExtensionsAndAddsHtmlOrTxt() {
        ViewSourceActivity activity = start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
        // A bare host gives noname.txt, and a known extension such as .HTM or .js is kept with its
        // case. Adding .html to .aspx gives i.aspx.html, while an unknown or missing extension
        // gains .txt, as with a.pdf and page.
        String[][] cases = { { "http://h/", "noname.txt" }, { "http://h/a.HTM", "a.HTM" }, { "http://h/s.js", "s.js" },
                { "http://h/i.aspx", "i.aspx.html" }, { "http://h/page", "page.txt" }, { "http://h/a.pdf", "a.pdf.txt" } };
        for (String[] c : cases) {
            // Setting curUrl directly makes the menu suggest a name from it without any fetch.
            activity.curUrl = c[0];
            menu(activity, R.id.menu_item_save_file);
            assertEquals(c[1], field(dialog(), 3).getText().toString());
        }
    }
}
