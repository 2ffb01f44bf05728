/*
 * Drives the bookmark flow end to end. Pages come from the harness server, the viewer's
 * add-bookmark dialog stores rows, and the bookmark list is built from the intent the viewer
 * started. Rows are checked through the list adapter and also by reading the bookmarks table
 * directly, so each test sees the screen together with the stored title, url and position. Within
 * a test the table keeps its rows between adds, so the order of adds sets the positions.
 */
package com.nordavo.viewsource;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BookmarksTest extends ViewerHarness {
    /** Adds a bookmark of the page at path from the viewer, with title typed over the page's own unless null. */
    private ViewSourceActivity add(String path, String title) {
        // The served title lets the dialog's prefilled title be checked; for example, path /a
        // gives Page /a.
        page(path, "text/html", "<title>Page " + path + "</title>");
        ViewSourceActivity viewer = open(url(path));
        menu(viewer, R.id.menu_item_add_bookmark);
        if (title != null) {
            // Field 1 is the title box in the dialog's label and field column.
            field(dialog(), 1).setText(title);
        }
        click(dialog(), BUTTON_POSITIVE);
        return viewer;
    }

    private static String stored() {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = new ViewSourceDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT title, url, position FROM bookmarks ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append(' ').append(cursor.getString(1)).append(' ').append(cursor.getInt(2)).append('\n');
            }
        }
        return rows.toString();
    }

    private static BookmarksActivity bookmarks(ViewSourceActivity viewer) {
        menu(viewer, R.id.menu_item_bookmarks);
        // The list is built from the intent the viewer just started, so the menu item's own intent
        // is what gets tested.
        BookmarksActivity list = Robolectric.buildActivity(BookmarksActivity.class, started(viewer)).setup().get();
        settle();
        return list;
    }

    private static String row(ListView list, int position) {
        // Builds a row view straight from the adapter, so its text can be read without laying out
        // the ListView.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.bookmark_title)).getText() + " " + ((TextView) row.findViewById(R.id.bookmark_url)).getText();
    }

    private static AlertDialog longPress(BookmarksActivity activity, int position) {
        ListView list = activity.getListView();
        // Calls the long-click listener directly with a null view and id 0, so the listener has to
        // work from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        return dialog();
    }

    @Test
    public void addBookmarkIsPrefilledNeedsAUrlAndStoresUntitledAfterTheHighestPosition() {
        ViewSourceActivity viewer = add("/a", null);
        menu(viewer, R.id.menu_item_add_bookmark);
        AlertDialog dialog = dialog();
        assertEquals("Page /a", field(dialog, 1).getText().toString());
        // Field 3 is the URL box; the next assertion needs the positive button off while it is
        // empty.
        assertEquals(url("/a"), field(dialog, 3).getText().toString());
        field(dialog, 3).setText("");
        assertFalse(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        field(dialog, 3).setText(url("/b"));
        field(dialog, 1).setText("");
        click(dialog, BUTTON_POSITIVE);
        assertEquals(viewer.getString(R.string.dlg_add_bookmark_success), ShadowToast.getTextOfLatestToast());
        // The first add gets position 1. The second, saved with an empty title, is stored as
        // Untitled at position 2, one past the highest.
        assertEquals("Page /a " + url("/a") + " 1\nUntitled " + url("/b") + " 2\n", stored());
    }

    @Test
    public void listShowsBookmarksInPositionOrderAndATapOpensOneInTheViewer() {
        add("/a", "A");
        ViewSourceActivity viewer = add("/b", "B");
        // Moving A to position 3 puts it after B at 2, so the list must sort by position rather
        // than by insertion.
        new ViewSourceDbHelper(viewer).getWritableDatabase().execSQL("UPDATE bookmarks SET position = 3 WHERE title = 'A'");
        BookmarksActivity activity = bookmarks(viewer);
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("B " + url("/b"), row(list, 0));
        assertEquals("A " + url("/a"), row(list, 1));
        shadowOf(list).performItemClick(1);
        // Building the viewer from the intent the tap started, then settling, lets its fetch
        // finish, so the title shows which bookmark opened.
        ViewSourceActivity opened = start(started(activity));
        settle();
        assertEquals("Page /a", opened.curTitle);
    }

    @Test
    public void longPressEditsOrDeletesTheBookmarkInTheDatabase() {
        add("/a", "A");
        BookmarksActivity activity = bookmarks(add("/b", "B"));
        AlertDialog edit = longPress(activity, 0);
        field(edit, 3).setText("");
        assertFalse(edit.getButton(BUTTON_POSITIVE).isEnabled());
        field(edit, 3).setText(url("/c"));
        field(edit, 1).setText("");
        click(edit, BUTTON_POSITIVE);
        assertEquals("Untitled " + url("/c"), row(activity.getListView(), 0));
        // Neutral on the long-press dialog deletes the row. The survivor keeps its edited values
        // and position 1.
        click(longPress(activity, 1), BUTTON_NEUTRAL);
        assertEquals(1, activity.getListView().getAdapter().getCount());
        assertEquals("Untitled " + url("/c") + " 1\n", stored());
    }

    @Test
    public void howToManageShowsTheTipAndBackLeaves() {
        // Built without an intent, because the tip needs no bookmarks.
        BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_how_to_manage);
        // Only the start of the tip is compared, so more text may follow the edit tip.
        assertTrue(((TextView) view(dialog())).getText().toString().startsWith(activity.getString(R.string.bookmark_tip_edit)));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
