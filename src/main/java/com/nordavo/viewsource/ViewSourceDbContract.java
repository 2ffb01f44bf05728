/*
 * Holds the database file name, schema version, and the bookmarks table's name and column names.
 * It also builds the SQL strings used to create, drop, read and find the highest position in that
 * table, all by string concatenation.
 */
package com.nordavo.viewsource;

import android.provider.BaseColumns;

public final class ViewSourceDbContract {
    /**
     * The type suffixes start with a space so they can be appended straight after a column name.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";

    /**
     * Passed to the open helper; raising it triggers that helper's upgrade path.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "viewsource.db";

    public static abstract class BookmarksTable implements BaseColumns {
        public static final String TABLE_NAME = "bookmarks";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_URL = "url";
        /**
         * With these names, SQL_CREATE_TABLE becomes "CREATE TABLE bookmarks (_id INTEGER PRIMARY
         * KEY, title TEXT,url TEXT,position REAL)".
         */
        public static final String COLUMN_POSITION = "position";
        
		// SQL statements
        public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
            " (_id INTEGER PRIMARY KEY" + COMMA_SEP + " " + COLUMN_TITLE + TEXT_TYPE +
            COMMA_SEP + COLUMN_URL + TEXT_TYPE + COMMA_SEP + COLUMN_POSITION +
            REAL_TYPE + ")";
        
        public static final String SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;
        
        /**
         * The column order here is the order that readers index from 0 to 3, and sorting by
         * position sets the display order.
         */
        public static final String SQL_GET_BOOKMARKS = "SELECT _ID, " + COLUMN_TITLE + ", " + COLUMN_URL +
                ", " + COLUMN_POSITION + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_POSITION + " ASC";
        
        // get the highest position
        public static final String SQL_GET_MAX_POSITION = "SELECT MAX(" + COLUMN_POSITION + ") FROM " + 
        		TABLE_NAME;
    }
}
