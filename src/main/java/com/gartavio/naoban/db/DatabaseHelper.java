/*
 * Defines the local SQLite schema for users, private messages and group messages, and exposes the
 * table and column names as constants. Other code, such as MsgService.saveMsgDB, builds its
 * queries from these same strings. The platform helper calls onCreate when the database file is
 * first created, and onCreate builds all three tables and both time indexes in one pass. Every
 * constructor funnels into the four-argument one, which fills in the default name, version or
 * cursor factory as needed.
 */
package com.gartavio.naoban.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yolanda.nohttp.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "follow";
    /**
     * Passed to SQLiteOpenHelper; raising it sends existing files through onUpgrade, which here
     * only writes a log line.
     */
    private final static int VERSION = 2;
    public final static String TABLE_USER="user";
    public static final String USER_UID="uid";
    public static final String USER_NAME="username";
    public static final String USER_PORTRAIT="portrait";
    public static final String USER_REAL_NAME="realname";
    public static final String USER_INTRO="intro";
    public static final String USER_CITY="city";
    public static final String USER_PROVINCE="province";
    public static final String USER_APPOINTMENT="appointment";
    
    /**
     * uid is an integer primary key, so it aliases the SQLite row id, and a second row with the
     * same uid is rejected.
     */
    private static final String CREATE_USER = "create table " + TABLE_USER + " ("
            + USER_UID + " integer primary key, "
            + USER_NAME + " varchar(25), "
            + USER_PORTRAIT + " text, "
            + USER_REAL_NAME + " varchar(25), "
            + USER_INTRO + " text, "
            + USER_CITY + " varchar(25), "
            + USER_PROVINCE + " varchar(25), "
            + USER_APPOINTMENT + " varchar(25))";
    
    public final static String TABLE_MESSAGE="message";
    public static final String MESSAGE_MID="mid";
    public static final String MESSAGE_FROM = "sender_id";
    public static final String MESSAGE_TO = "receiver_id";
    public static final String MESSAGE_TIME = "time";
    public static final String MESSAGE_CONTENT = "content";
    public static final String MESSAGE_READ = "read";
    public static final String MESSAGE_TYPE = "type";

    /**
     * mid is an integer primary key, so an insert that omits it gets the next row id; sender and
     * receiver ids are stored as text.
     */
    private static final String CREATE_MESSAGE = "create table " + TABLE_MESSAGE + " ("
            + MESSAGE_MID + " integer primary key, "
            + MESSAGE_FROM + " varchar(10), "
            + MESSAGE_TO + " varchar(10), "
            + MESSAGE_CONTENT + " text, "
            + MESSAGE_READ + " varchar(1), "
            + MESSAGE_TIME + " text, "
            + MESSAGE_TYPE + " varchar(25))";
    private static final String MESSAGE_DATE_INDEX = "msg_date_index";
    /**
     * This index on time supports queries that filter or sort messages by time.
     */
    private static final String CREATE_MESSAGE_DATE_INDEX = "create index " + MESSAGE_DATE_INDEX 
            +" on " + TABLE_MESSAGE + "(" + MESSAGE_TIME + ")";
    

    /**
     * Uses the same column names and layout as the message table, kept in a separate table for
     * group chat.
     */
    public final static String TABLE_GROUP_MESSAGE="group_message";
    public static final String GROUP_MESSAGE_MID="mid";
    public static final String GROUP_MESSAGE_FROM = "sender_id";
    public static final String GROUP_MESSAGE_TO = "receiver_id";
    public static final String GROUP_MESSAGE_TIME = "time";
    public static final String GROUP_MESSAGE_CONTENT = "content";
    public static final String GROUP_MESSAGE_READ = "read";
    public static final String GROUP_MESSAGE_TYPE = "type";

    private static final String CREATE_GROUP_MESSAGE = "create table " + TABLE_GROUP_MESSAGE + " ("
            + GROUP_MESSAGE_MID + " integer primary key, "
            + GROUP_MESSAGE_FROM + " varchar(10), "
            + GROUP_MESSAGE_TO + " varchar(10), "
            + GROUP_MESSAGE_CONTENT + " text, "
            + GROUP_MESSAGE_READ + " varchar(1), "
            + GROUP_MESSAGE_TIME + " text, "
            + GROUP_MESSAGE_TYPE + " varchar(25))";
    private static final String GROUP_MESSAGE_DATE_INDEX = "group_msg_date_index";
    private static final String CREATE_GROUP_MESSAGE_DATE_INDEX = "create index " + GROUP_MESSAGE_DATE_INDEX
            +" on " + TABLE_GROUP_MESSAGE + "(" + GROUP_MESSAGE_TIME + ")";

  

    /**
     * The shorter constructors pass a null CursorFactory through here, which gives the default
     * cursors.
     */
    public DatabaseHelper(Context cxt, String name, SQLiteDatabase.CursorFactory cf, int version) {
        super(cxt, name, cf, version);
    }

    /**
     * Uses the default file name follow at VERSION.
     */
    public DatabaseHelper(Context cxt) {
        this(cxt, DATABASE_NAME, VERSION);
    }

    public DatabaseHelper(Context cxt, String name){
        this(cxt, name,  VERSION);
    }

    public DatabaseHelper(Context cxt,  String name, int version) {
        this(cxt, name, null, version);
    }

    /**
     * Runs only for a new file; each table is created before its index, because an index needs its
     * table to exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.i("create a Database :" + DATABASE_NAME);

        db.execSQL(CREATE_USER);
        db.execSQL(CREATE_MESSAGE);
        db.execSQL(CREATE_MESSAGE_DATE_INDEX);
        db.execSQL(CREATE_GROUP_MESSAGE);
        db.execSQL(CREATE_GROUP_MESSAGE_DATE_INDEX);

    }

    /**
     * Tables from older versions are left as they are; only the log line is written.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i("update a Database :" + DATABASE_NAME);

    }

}
