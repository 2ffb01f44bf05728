package com.nordavo.viewsource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordavo.viewsource.ViewSourceDbContract.BookmarksTable;

/**
 * Opens the bookmarks database described by ViewSourceDbContract, creating it on first use.
 */
public class ViewSourceDbHelper extends SQLiteOpenHelper {

    public ViewSourceDbHelper(Context context) {
        super(context, ViewSourceDbContract.DATABASE_NAME, null, ViewSourceDbContract.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BookmarksTable.SQL_CREATE_TABLE);
    }

    /**
     * A new schema version starts the table afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(BookmarksTable.SQL_DROP_TABLE);
        onCreate(db);
    }
}
