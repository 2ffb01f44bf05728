/*
 * Lists the bookmarks stored in SQLite, opens a tapped bookmark's URL in ViewSourceActivity, and
 * lets a long press edit or delete it. On create, GetBookmarksTask reads every row in position
 * order into the bookmarks list on a background thread, then builds the adapter over that same
 * list on the UI thread. An edit or delete first changes the list through the adapter so the
 * screen updates at once. It then starts a background task that writes the same change to the row
 * matching the bookmark's id. Each task opens its own database handle and closes it before
 * returning.
 */
package com.nordavo.viewsource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordavo.viewsource.ViewSourceDbContract.BookmarksTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays bookmarks
 */
public class BookmarksActivity extends ListActivity {

    // populated by GetBookmarksTask
    private ArrayList<Bookmark> bookmarks;

    /**
     * Assigned only in GetBookmarksTask.onPostExecute, so it is null until the first load has
     * finished.
     */
    private BookmarksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks);

        // The list must exist before GetBookmarksTask starts, because the task appends rows to it
        // and the adapter is later built over it.
        bookmarks = new ArrayList<BookmarksActivity.Bookmark>();

        // long click opens a dialog to edit or delete the bookmark
        getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // bookmark on the tapped row
                final Bookmark bm = bookmarks.get(position);

                // open dialog to edit bookmark
                AlertDialog.Builder b = new AlertDialog.Builder(BookmarksActivity.this);
                b.setTitle(getString(R.string.dlg_edit_bookmark));

                // layout
                LinearLayout editContainer = new LinearLayout(BookmarksActivity.this);
                editContainer.setOrientation(LinearLayout.VERTICAL);

                // manually set the padding
                int padding = dpToPx(5);

                // prompt for title
                TextView promptTitle = new TextView(BookmarksActivity.this);
                promptTitle.setText(getString(R.string.dlg_add_bookmark_title_prompt));
                promptTitle.setPadding(padding, padding, padding, 0);
                editContainer.addView(promptTitle);

                // bookmark title
                final EditText etTitle = new EditText(BookmarksActivity.this);
                // Pre-filled with the stored title so an unchanged field keeps its value on OK.
                etTitle.setText(bm.title);
                editContainer.addView(etTitle);

                // prompt for url
                TextView promptUrl = new TextView(BookmarksActivity.this);
                promptUrl.setText(getString(R.string.dlg_add_bookmark_url_prompt));
                promptUrl.setPadding(padding, padding, padding, 0);
                editContainer.addView(promptUrl);

                // page url or arbitrary url
                final EditText etUrl = new EditText(BookmarksActivity.this);

                // url input
                etUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                // The URI input type is set before the text, and the stored URL becomes the
                // starting value.
                etUrl.setText(bm.url);

                editContainer.addView(etUrl);
                b.setView(editContainer);

                // OK keeps the URL exactly as typed, but replaces an empty title with the untitled
                // string so the row never shows a blank label.
                b.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String editTitle = etTitle.getText().toString();
                        String editUrl = etUrl.getText().toString();

                        // if title isn't filled, use "untitled"
                        if (editTitle.equals("")) {
                            editTitle = getString(R.string.untitled);
                        }

                        // update model
                        adapter.getItem(position).title = editTitle;
                        // Both fields are changed on the same Bookmark object that the list holds,
                        // so the edit shows after notifyDataSetChanged without reloading from the
                        // database.
                        adapter.getItem(position).url = editUrl;

                        // update UI
                        adapter.notifyDataSetChanged();

                        // update db
                        new UpdateBookmarkTask(bm.id, editTitle, editUrl).execute();
                    }
                });

                // The Delete label is a literal string, unlike the other buttons, which come from
                // string resources.
                b.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // delete from model
                        // Read before adapter.remove, which shifts later rows down. After removal,
                        // position would point at the next bookmark.
                        Bookmark bmForRemoval = bookmarks.get(position);

                        // delete from UI
                        adapter.remove(adapter.getItem(position));
                        // The database row is deleted by the id captured before the adapter
                        // removal, so it matches the row that left the screen.
                        new DeleteBookmarkTask(bmForRemoval.id).execute();
                        dialog.cancel();
                    }
                });

                b.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                // The dialog is built before the watcher so the watcher can reach its positive
                // button. The watcher is added after etUrl.setText, so pre-filling does not fire
                // it; it runs only on edits made after show().
                final AlertDialog dialog = b.create();

                // enable/disable OK button if URL field is filled
                etUrl.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // Clearing the URL field disables OK, and typing any character enables it
                        // again. OK starts enabled even if the stored URL is empty, because the
                        // watcher has not run yet.
                        if (s.toString().equals("")) {
                            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                dialog.show();

                // Returning true consumes the long press, so onListItemClick does not also open
                // the bookmark.
                return true;
            }
        });

        // retrieve bookmarks from the db and setup the view
        new GetBookmarksTask().execute();
    }

    /**
     * Click bookmark => load bookmark in ViewSourceActivity
     */
    @Override
    protected void onListItemClick(ListView listView, View itemView, int position, long id) {
        // The list position indexes bookmarks directly because the adapter shows that list in the
        // same order.
        Bookmark bm = bookmarks.get(position);

        // call ViewSourceActivity and load url
        Intent viewSource = new Intent(this, ViewSourceActivity.class);
        // ViewSourceActivity receives the URL under the "bmurl" extra key.
        viewSource.putExtra("bmurl", bm.url);
        startActivity(viewSource);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmarks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Only the how-to-manage item is handled; it shows a help dialog with the edit tip.
        case R.id.menu_item_how_to_manage:

            // The platform line separator adds a blank line after the tip text inside the dialog.
            String newLine = System.getProperty("line.separator");

            // make dialog
            AlertDialog.Builder menuDialog = new AlertDialog.Builder(this);
            menuDialog.setTitle(getString(R.string.menu_how_to_manage));
            menuDialog.setIcon(android.R.drawable.ic_dialog_info);
            menuDialog.setPositiveButton(getString(R.string.btn_close), null);

            // dialog content
            TextView docsContent = new TextView(this);
            docsContent.setText(getString(R.string.bookmark_tip_edit) + newLine);
            docsContent.setPadding(20, 20, 20, 20);

            menuDialog.setView(docsContent);

            menuDialog.show();
        }
        // Returns false for every item, including the one handled above.
        return false;
    }

    /**
     * Handles back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity directly; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private int dpToPx(int input) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 5 dp at density 1.5 gives 5 × 1.5 + 0.5 = 8.0,
        // so 8 px; at density 2 it gives 10.5, which truncates to 10 px.
        int pixels = (int) (input * scale + 0.5f);
        return pixels;
    }

    /**
     * UpdateBookmarkTask
     */
    private class UpdateBookmarkTask extends AsyncTask<Void, Void, Void> {

        // id of bookmark to update
        private int id = 0;
        private String title = "";
        private String url = "";

        /**
         * Copies the values at click time, so later edits in the dialog fields do not affect this
         * write.
         */
        public UpdateBookmarkTask(int id, String title, String url) {
            this.id = id;
            this.title = title;
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new helper and a writable handle are opened for each run and closed after the
            // single update.
            SQLiteDatabase db = new ViewSourceDbHelper(BookmarksActivity.this).getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(BookmarksTable.COLUMN_TITLE, title);
            values.put(BookmarksTable.COLUMN_URL, url);
            // The id is bound as a string parameter rather than concatenated into the clause. If
            // no row matches, the update changes zero rows.
            String where = "_ID = ?";
            String[] params = new String[] { String.valueOf(id) };

            db.update(BookmarksTable.TABLE_NAME, values, where, params);
            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * SortBookmarksTask
     */
    private class SortBookmarksTask extends AsyncTask<Void, Void, Void> {

        // id of bookmark to move
        private int id = 0;
        /**
         * The position is a double, so a bookmark can be placed between two others with a
         * fractional value.
         */
        private double newPos = 0;

        public SortBookmarksTask(int id, double newPosition) {
            this.id = id;
            this.newPos = newPosition;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase db = new ViewSourceDbHelper(BookmarksActivity.this).getWritableDatabase();
            ContentValues values = new ContentValues();
            // The position is stored as the string form of the double into the REAL column.
            values.put(BookmarksTable.COLUMN_POSITION, String.valueOf(newPos));
            String where = "_ID = ?";
            String[] params = new String[] { String.valueOf(id) };

            db.update(BookmarksTable.TABLE_NAME, values, where, params);
            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * DeleteBookmarkTask
     */
    private class DeleteBookmarkTask extends AsyncTask<Void, Void, Void> {

        // id of bookmark to delete
        private int id = 0;

        public DeleteBookmarkTask(int id) {
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each delete opens and closes its own handle, just like the update task.
            SQLiteDatabase db = new ViewSourceDbHelper(BookmarksActivity.this).getWritableDatabase();

            String where = "_ID = ?";
            String[] params = new String[] { String.valueOf(id) };
            db.delete(BookmarksTable.TABLE_NAME, where, params);
            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * GetBookmarksTask
     */
    private class GetBookmarksTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // get db
            SQLiteDatabase db = new ViewSourceDbHelper(BookmarksActivity.this).getWritableDatabase();
            // The rows come back in ascending position order, and that order becomes the list
            // order shown on screen.
            Cursor cursor = db.rawQuery(BookmarksTable.SQL_GET_BOOKMARKS, null);

            // populate bookmarks
            cursor.moveToFirst();

            // If there are no rows, the loop body never runs and the list stays empty.
            while (!cursor.isAfterLast()) {

                Bookmark newBookmark = new Bookmark();

                // Column indexes 0 to 3 follow the select order _ID, title, url, position in
                // SQL_GET_BOOKMARKS.
                newBookmark.id = cursor.getInt(0);
                newBookmark.title = cursor.getString(1);
                newBookmark.url = cursor.getString(2);
                // The REAL column is read as a float and widened into the double field.
                newBookmark.position = cursor.getFloat(3);

                bookmarks.add(newBookmark);

                cursor.moveToNext();
            }

            cursor.close();
            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // set adapter
            adapter = new BookmarksAdapter(bookmarks);
            // Runs on the UI thread after the background read, so the list view is first bound
            // only once loading has finished.
            setListAdapter(adapter);
        }
    }

    /**
     * BookmarksAdapter
     */
    private class BookmarksAdapter extends ArrayAdapter<Bookmark> {
        /**
         * The base adapter writes each item's toString(), which is its title, into the
         * bookmark_title view.
         */
        public BookmarksAdapter(List<Bookmark> bookmarks) {
            // resource, textViewResourceId, objects
            super(BookmarksActivity.this, R.layout.bookmark_item, R.id.bookmark_title, bookmarks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates the row or reuses convertView, and fills in the title.
            View view = super.getView(position, convertView, parent);

            // A view that differs from convertView was just inflated, so its URL view is looked up
            // once and stored in the tag. Recycled views keep the holder they already have.
            if (view != convertView && view != null) {
                // keep in memory for performance
                ViewHolder holder = new ViewHolder();

                holder.urlView = view.findViewById(R.id.bookmark_url);
                view.setTag(holder);
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();

            Bookmark bm = getItem(position);

            // set the url to the view holder
            viewHolder.urlView.setText(bm.url);

            // The returned row shows the title set by the base class and the URL set above.
            return view;
        }

    }

    /**
     * ViewHolder
     */
    private class ViewHolder {
        /**
         * Caches the row's URL text view so it is not looked up again on each bind.
         */
        public TextView urlView;
    }

    /**
     * Bookmark
     */
    public class Bookmark {
        // default values
        public int id = 0;
        public String title = "";
        public String url = "";
        /**
         * A double, so rows can be ordered by fractional positions.
         */
        public double position = 0;

        /**
         * The adapter displays this value as the row title.
         */
        public String toString() {
            return title;
        }
    }
}
