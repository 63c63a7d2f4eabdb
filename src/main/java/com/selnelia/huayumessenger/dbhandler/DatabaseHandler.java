/*
 * Stores message metadata in one local SQLite table and maps rows to and from HuayuMessageMetaData
 * objects. Inserts write each field through ContentValues, with booleans stored as 1 or 0 and the
 * status stored as its enum name. Readers run SELECT * and copy the sixteen columns by position,
 * so they depend on the column order fixed in onCreate. The messagesend and messagereceived flags
 * split rows into sent and received messages, and most queries and updates filter on one of them
 * together with the status. Most public methods open the database, run one statement and close the
 * database again before returning.
 */
package com.selnelia.huayumessenger.dbhandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every read method reads cursor columns 0 to 15 by index, so any new column must be appended at
 * the end of the CREATE TABLE statement. Because onUpgrade drops the table, raising
 * DATABASE_VERSION from 1 erases every stored message.
 */
public class DatabaseHandler extends SQLiteOpenHelper
{

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "huayudb";

	// HuayuMessage table name
	private static final String TABLE_HUAYUMESSAGE = "huayumessage";

	// HuayuMessage Table Columns names
	private static final String COLUMN_ID = "id";
	/**
	 * These constants follow the table's column order, and that order gives the cursor indices the
	 * readers use: fromuser is index 1 and so on through trymegame at index 15.
	 */
	private static final String COLUMN_FROMUSER = "fromuser";
	private static final String COLUMN_TOUSER = "touser";
	private static final String COLUMN_IMAGEURL = "imageurl";
	private static final String COLUMN_MESSAGESTATUS = "messagestatus";
	private static final String COLUMN_SECONDSALLOWED = "secondsallowed";
	private static final String COLUMN_PUZZLEID = "puzzleid";
	private static final String COLUMN_MESSAGETEXT = "messagetext";
	private static final String COLUMN_PHONENUMBER = "phonenumber";
	private static final String COLUMN_TIMECREATED = "timecreated";
	private static final String COLUMN_TIMEOFLASTSTATUSUPDATE = "timeoflaststatusupdate";
	private static final String COLUMN_IMAGEID = "imageid";
	private static final String COLUMN_TOUSER_ID = "touserid";
	private static final String COLUMN_MESSAGE_SEND = "messagesend";
	/**
	 * SQLite column names are case-insensitive, so this mixed-case name also matches queries that
	 * spell it in lower case.
	 */
	private static final String COLUMN_MESSAGE_RECEIVED = "messageReceived";
	private static final String COLUMN_TRY_ME_GAME = "trymegame";

	/**
	 * Used by the received-side and solved-or-failed update methods; the other log calls pass
	 * literal tags.
	 */
	private static final String TAG = DatabaseHandler.class.getSimpleName();

	public DatabaseHandler(Context context)
	{
		// The null argument selects the default cursor factory. The helper opens or creates
		// huayudb lazily on the first getWritableDatabase or getReadableDatabase call, and runs
		// onCreate at that point if the file is new.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// AUTOINCREMENT keeps ids from being reused after deletes. timecreated defaults to
		// CURRENT_TIMESTAMP in the form 'YYYY-MM-DD HH:MM:SS', which sorts correctly as text. The
		// three BOOLEAN flags hold integers 0 or 1 and start at 0.
		String CREATE_HUAYUMESSAGE_TABLE = "CREATE TABLE " + TABLE_HUAYUMESSAGE + "(" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_FROMUSER + " TEXT, " + COLUMN_TOUSER + " TEXT, " + COLUMN_IMAGEURL
				+ " TEXT, " + COLUMN_MESSAGESTATUS + " TEXT, " + COLUMN_SECONDSALLOWED + " INTEGER, " + COLUMN_PUZZLEID + " INTEGER, "
				+ COLUMN_MESSAGETEXT + " TEXT, " + COLUMN_PHONENUMBER + " TEXT, " + COLUMN_TIMECREATED + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
				+ COLUMN_TIMEOFLASTSTATUSUPDATE + " DATETIME , "   + COLUMN_IMAGEID + " TEXT ," + COLUMN_TOUSER_ID + " INTEGER , " + COLUMN_MESSAGE_SEND + " BOOLEAN NOT NULL default 0 , "
				+ COLUMN_MESSAGE_RECEIVED + " BOOLEAN NOT NULL default 0 , " + COLUMN_TRY_ME_GAME + " BOOLEAN NOT NULL default 0 " +  ")";
		db.execSQL(CREATE_HUAYUMESSAGE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HUAYUMESSAGE);

		// Create tables again
		onCreate(db);
	}

	/**
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	// Adding new HuayuMessage
	public void addHuayuMessage(HuayuMessageMetaData huayuMessageMetaData)
	{
		// The writable handle is closed right after the insert, so no connection is held between
		// calls.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_FROMUSER, huayuMessageMetaData.getFromUser());
		values.put(COLUMN_TOUSER, huayuMessageMetaData.getToUser());
		values.put(COLUMN_IMAGEURL, huayuMessageMetaData.getImageUrl());
		// The status is stored as the enum name, which the readers turn back into a constant with
		// MessageStatus.valueOf. A null status throws NullPointerException here, before anything
		// is written.
		values.put(COLUMN_MESSAGESTATUS, huayuMessageMetaData.getMessageStatus().name());
		values.put(COLUMN_SECONDSALLOWED, huayuMessageMetaData.getSecondsAllowed());
		values.put(COLUMN_PUZZLEID, huayuMessageMetaData.getPuzzleId());
		values.put(COLUMN_MESSAGETEXT, huayuMessageMetaData.getMessageText());
		values.put(COLUMN_PHONENUMBER, huayuMessageMetaData.getToPhoneNumber());
		// The creation time is always put, even when null. The schema's CURRENT_TIMESTAMP default
		// applies only when the column is left out, so a null here stores NULL, and such rows sort
		// last in the DESC orderings below.
		values.put(COLUMN_TIMECREATED, huayuMessageMetaData.getTimeCreated());
		values.put(COLUMN_TIMEOFLASTSTATUSUPDATE, huayuMessageMetaData.getTimeOfLastStatusUpdate());
		values.put(COLUMN_IMAGEID, huayuMessageMetaData.getImageQuickBloxId());
		values.put(COLUMN_TOUSER_ID, huayuMessageMetaData.getToUserId());
		// Flags are written as 1 or 0 so they match the integer comparisons in the WHERE clauses
		// of the queries and updates.
		values.put(COLUMN_MESSAGE_SEND, huayuMessageMetaData.getMessageSend() ? 1 : 0);
		values.put(COLUMN_MESSAGE_RECEIVED, huayuMessageMetaData.getMessageReceived() ? 1 : 0 );
		values.put(COLUMN_TRY_ME_GAME, huayuMessageMetaData.getTryMeGame() ? 1: 0);

		// Inserting Row
		long status = db.insert(TABLE_HUAYUMESSAGE, null, values);
		// insert returns the new row id, or -1 on failure. The value is only logged, and the
		// caller receives no result either way.
		Log.d("Insert: status ", String.valueOf(status));
		db.close(); // Closing database connection
	}

	// Getting All HuayuMessagess
	public List<HuayuMessageMetaData> getAllMessages()
	{
		// There is no ORDER BY, so the list follows whatever order SQLite returns; an empty table
		// yields an empty list.
		List<HuayuMessageMetaData> huayuMessageList = new ArrayList<HuayuMessageMetaData>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			// moveToFirst returns false on an empty result, so the do-while body runs only when at
			// least one row exists.
			do {
				HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();

				// The indices follow the CREATE TABLE order: 0 is id, 1 fromuser, 4 messagestatus,
				// 9 timecreated, 12 touserid and 13 to 15 the flags. getInt returns 0 for a NULL
				// column and getString returns null.
				huayuMessageMetaData.setId(cursor.getInt(0));
				huayuMessageMetaData.setFromUser((cursor.getString(1)));
				huayuMessageMetaData.setToUser((cursor.getString(2)));
				huayuMessageMetaData.setImageUrl((cursor.getString(3)));
				// valueOf needs the stored text to equal an enum constant name exactly. Any other
				// text throws IllegalArgumentException, and a NULL status throws
				// NullPointerException.
				huayuMessageMetaData.setMessageStatus(MessageStatus.valueOf((cursor.getString(4))));
				huayuMessageMetaData.setSecondsAllowed(cursor.getInt(5));
				huayuMessageMetaData.setPuzzleId(cursor.getInt(6));
				huayuMessageMetaData.setMessageText((cursor.getString(7)));
				huayuMessageMetaData.setToPhoneNumber((cursor.getString(8)));
				huayuMessageMetaData.setTimeCreated((cursor.getString(9)));
				huayuMessageMetaData.setTimeOfLastStatusUpdate((cursor.getString(10)));
				huayuMessageMetaData.setImageQuickBloxId((cursor.getString(11)));
				huayuMessageMetaData.setToUserId(cursor.getInt(12));
				// Only the stored value 1 maps to true; 0, NULL and any other number map to false.
				huayuMessageMetaData.setMessageSend(cursor.getInt(13) == 1 ? true : false);
				huayuMessageMetaData.setMessageReceived(cursor.getInt(14) == 1 ? true : false);
				huayuMessageMetaData.setTryMeGame(cursor.getInt(15) == 1 ? true : false);
				huayuMessageList.add(huayuMessageMetaData);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		// return message list
		return huayuMessageList;
	}

	public List<HuayuMessageMetaData> getSendMessagesByStatus(MessageStatus messageStatus)
	{
		// Sent messages are rows with messagesend 1 and messagereceived 0. For example,
		// getSendMessagesByStatus(MessageStatus.SolveFailed) binds 'SolveFailed', '1' and '0'.
		return getMessagesByStatus(messageStatus, true, false);
	}

	public List<HuayuMessageMetaData> getReceivedMessageByStatus(MessageStatus messageStatus) {
		// This is the mirror case: messagesend 0 and messagereceived 1. A row with both flags set
		// to 1, or both set to 0, matches neither this method nor getSendMessagesByStatus.
		return getMessagesByStatus(messageStatus,false,true);
	}

	// Getting HuayuMessages by status and send/received flags
	private List<HuayuMessageMetaData> getMessagesByStatus(MessageStatus messageStatus, Boolean messageSend, Boolean messageReceived)
	{
		List<HuayuMessageMetaData> huayuMessageList = new ArrayList<HuayuMessageMetaData>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE + " WHERE " + COLUMN_MESSAGESTATUS + " = ? " + " AND " + COLUMN_MESSAGE_SEND
				+ " = ? " + " AND " + COLUMN_MESSAGE_RECEIVED + " = ?" ;
		SQLiteDatabase db = this.getReadableDatabase();
		// Arguments are bound as text. The flag columns get numeric affinity from their BOOLEAN
		// type, so SQLite converts '1' to 1 before comparing it with the stored integers. Both
		// Boolean arguments are unboxed here, so a null would throw NullPointerException.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { messageStatus.name(), String.valueOf(messageSend ? 1 : 0), String.valueOf(messageReceived ? 1 : 0)} );

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();
				huayuMessageMetaData.setId(cursor.getInt(0));
				huayuMessageMetaData.setFromUser((cursor.getString(1)));
				huayuMessageMetaData.setToUser((cursor.getString(2)));
				huayuMessageMetaData.setImageUrl((cursor.getString(3)));
				huayuMessageMetaData.setMessageStatus(MessageStatus.valueOf((cursor.getString(4))));
				huayuMessageMetaData.setSecondsAllowed(cursor.getInt(5));
				huayuMessageMetaData.setPuzzleId(cursor.getInt(6));
				huayuMessageMetaData.setMessageText((cursor.getString(7)));
				huayuMessageMetaData.setToPhoneNumber((cursor.getString(8)));
				huayuMessageMetaData.setTimeCreated((cursor.getString(9)));
				huayuMessageMetaData.setTimeOfLastStatusUpdate((cursor.getString(10)));
				huayuMessageMetaData.setImageQuickBloxId((cursor.getString(11)));
				huayuMessageMetaData.setToUserId(cursor.getInt(12));
				huayuMessageMetaData.setMessageSend(cursor.getInt(13) == 1 ? true : false);
				huayuMessageMetaData.setMessageReceived(cursor.getInt(14) == 1 ? true : false);
				huayuMessageMetaData.setTryMeGame(cursor.getInt(15) == 1 ? true : false);

				huayuMessageList.add(huayuMessageMetaData);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();


		// return message list
		return huayuMessageList;
	}

	// Getting the latest received HuayuMessage
	public HuayuMessageMetaData getLatestReceivedMessageByStatus(MessageStatus messageStatus)
	{


		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE + " WHERE " + COLUMN_MESSAGE_RECEIVED + " = 1 " + " ORDER BY " + COLUMN_TIMECREATED + " DESC LIMIT 1 " ;
		// The query keeps only rows with messagereceived 1 and returns the one with the greatest
		// timecreated. Ties on timecreated come back in no defined order because there is no
		// second sort key.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null );

		// The object is created before the query so that an empty result returns it blank instead
		// of null. No setter has been called on it, so callers must tell "no row" apart by its
		// fields.
		HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();

		// Reading the first row, if any
		if (cursor != null && cursor.moveToFirst() ) {
				huayuMessageMetaData.setId(cursor.getInt(0));
				huayuMessageMetaData.setFromUser((cursor.getString(1)));
				huayuMessageMetaData.setToUser((cursor.getString(2)));
				huayuMessageMetaData.setImageUrl((cursor.getString(3)));
				huayuMessageMetaData.setMessageStatus(MessageStatus.valueOf((cursor.getString(4))));
				huayuMessageMetaData.setSecondsAllowed(cursor.getInt(5));
				huayuMessageMetaData.setPuzzleId(cursor.getInt(6));
				huayuMessageMetaData.setMessageText((cursor.getString(7)));
				huayuMessageMetaData.setToPhoneNumber((cursor.getString(8)));
				huayuMessageMetaData.setTimeCreated((cursor.getString(9)));
				huayuMessageMetaData.setTimeOfLastStatusUpdate((cursor.getString(10)));
				huayuMessageMetaData.setImageQuickBloxId((cursor.getString(11)));
				huayuMessageMetaData.setToUserId(cursor.getInt(12));
				huayuMessageMetaData.setMessageSend(cursor.getInt(13) == 1 ? true : false);
				huayuMessageMetaData.setMessageReceived(cursor.getInt(14) == 1 ? true : false);
				huayuMessageMetaData.setTryMeGame(cursor.getInt(15) == 1 ? true : false);
		}

		cursor.close();
		db.close();

		// return message
		return huayuMessageMetaData;

	}

	// Get the latest send message that have status solvesucceeded or solve failed and is older
	// than every send message still waiting for its answer: its creation time bounds the next
	// fetch of answers, and answers come in the order they are given, not the order of creation.
	public HuayuMessageMetaData getSolvedOrFailedSendMessage() {
		// A sent row qualifies only if it is solved or failed and no sent row with any other
		// status has a timecreated at or before its own. For example, take sent rows A at 10:00
		// SolveSucceeded, B at 10:05 SolveFailed, C at 10:10 still open and D at 10:15
		// SolveSucceeded. A and B qualify, D does not because C is earlier, and ORDER BY DESC
		// LIMIT 1 returns B.
		String selectQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE + " WHERE " + COLUMN_MESSAGE_SEND + " = 1 "
			+ " AND " + "( " + COLUMN_MESSAGESTATUS + " = 'SolveSucceeded' " + " OR " + COLUMN_MESSAGESTATUS + " = 'SolveFailed' )"
				+ " AND NOT EXISTS (SELECT 1 FROM " + TABLE_HUAYUMESSAGE + " waiting WHERE waiting." + COLUMN_MESSAGE_SEND + " = 1 "
				+ " AND waiting." + COLUMN_MESSAGESTATUS + " NOT IN (?, ?) "
				+ " AND waiting." + COLUMN_TIMECREATED + " <= " + TABLE_HUAYUMESSAGE + "." + COLUMN_TIMECREATED + ")"
				+ "  ORDER BY " + COLUMN_TIMECREATED + " DESC LIMIT 1 " ;

		SQLiteDatabase db = this.getReadableDatabase();
		// The inner NOT IN list is bound from the enum names, while the outer filter uses the
		// literals 'SolveSucceeded' and 'SolveFailed', so the two agree only while those constants
		// keep these names. A waiting row whose status or timecreated is NULL makes its test NULL,
		// so it blocks no solved row.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { MessageStatus.SolveSucceeded.name(), MessageStatus.SolveFailed.name() } );

		HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();

		// Reading the first row, if any
		if (cursor != null && cursor.moveToFirst() ) {
			huayuMessageMetaData.setId(cursor.getInt(0));
			huayuMessageMetaData.setFromUser((cursor.getString(1)));
			huayuMessageMetaData.setToUser((cursor.getString(2)));
			huayuMessageMetaData.setImageUrl((cursor.getString(3)));
			huayuMessageMetaData.setMessageStatus(MessageStatus.valueOf((cursor.getString(4))));
			huayuMessageMetaData.setSecondsAllowed(cursor.getInt(5));
			huayuMessageMetaData.setPuzzleId(cursor.getInt(6));
			huayuMessageMetaData.setMessageText((cursor.getString(7)));
			huayuMessageMetaData.setToPhoneNumber((cursor.getString(8)));
			huayuMessageMetaData.setTimeCreated((cursor.getString(9)));
			huayuMessageMetaData.setTimeOfLastStatusUpdate((cursor.getString(10)));
			huayuMessageMetaData.setImageQuickBloxId((cursor.getString(11)));
			huayuMessageMetaData.setToUserId(cursor.getInt(12));
			huayuMessageMetaData.setMessageSend(cursor.getInt(13) == 1 ? true : false);
			huayuMessageMetaData.setMessageReceived(cursor.getInt(14) == 1 ? true : false);
			huayuMessageMetaData.setTryMeGame(cursor.getInt(15) == 1 ? true : false);
		}

		cursor.close();
		db.close();

		// return message
		return huayuMessageMetaData;

	}

	// Getting the latest send HuayuMessage
	public HuayuMessageMetaData getLatestSendMessageByStatus(MessageStatus messageStatus)
	{


		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE + " WHERE " + COLUMN_MESSAGE_SEND + " = 1 " + " AND " + COLUMN_MESSAGESTATUS + " = ? " + " ORDER BY " + COLUMN_TIMECREATED + " DESC LIMIT 1 " ;
		// This returns the newest sent row with the given status by timecreated. Rows with a NULL
		// time sort last under DESC, so they are picked only when no dated row matches.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { messageStatus.name() } );

		HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();

		// Reading the first row, if any
		if (cursor != null && cursor.moveToFirst() ) {
			huayuMessageMetaData.setId(cursor.getInt(0));
			huayuMessageMetaData.setFromUser((cursor.getString(1)));
			huayuMessageMetaData.setToUser((cursor.getString(2)));
			huayuMessageMetaData.setImageUrl((cursor.getString(3)));
			huayuMessageMetaData.setMessageStatus(MessageStatus.valueOf((cursor.getString(4))));
			huayuMessageMetaData.setSecondsAllowed(cursor.getInt(5));
			huayuMessageMetaData.setPuzzleId(cursor.getInt(6));
			huayuMessageMetaData.setMessageText((cursor.getString(7)));
			huayuMessageMetaData.setToPhoneNumber((cursor.getString(8)));
			huayuMessageMetaData.setTimeCreated((cursor.getString(9)));
			huayuMessageMetaData.setTimeOfLastStatusUpdate((cursor.getString(10)));
			huayuMessageMetaData.setImageQuickBloxId((cursor.getString(11)));
			huayuMessageMetaData.setToUserId(cursor.getInt(12));
			huayuMessageMetaData.setMessageSend(cursor.getInt(13) == 1 ? true : false);
			huayuMessageMetaData.setMessageReceived(cursor.getInt(14) == 1 ? true : false);
			huayuMessageMetaData.setTryMeGame(cursor.getInt(15) == 1 ? true : false);
		}

		cursor.close();
		db.close();

		// return message
		return huayuMessageMetaData;

	}

	/**
	 * This includes every row flagged received, whatever its messagesend flag and status, in no
	 * defined order; an empty result gives an empty list.
	 */
	public List<HuayuMessageMetaData> getAllReceivedMessages() {
		List<HuayuMessageMetaData> huayuMessageList = new ArrayList<HuayuMessageMetaData>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE + " WHERE " + COLUMN_MESSAGE_RECEIVED + " = 1" ;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,null);


		// Looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();

				huayuMessageMetaData.setId(cursor.getInt(0));
				huayuMessageMetaData.setFromUser((cursor.getString(1)));
				huayuMessageMetaData.setToUser((cursor.getString(2)));
				huayuMessageMetaData.setImageUrl((cursor.getString(3)));
				huayuMessageMetaData.setMessageStatus(MessageStatus.valueOf((cursor.getString(4))));
				huayuMessageMetaData.setSecondsAllowed(cursor.getInt(5));
				huayuMessageMetaData.setPuzzleId(cursor.getInt(6));
				huayuMessageMetaData.setMessageText((cursor.getString(7)));
				huayuMessageMetaData.setToPhoneNumber((cursor.getString(8)));
				huayuMessageMetaData.setTimeCreated((cursor.getString(9)));
				huayuMessageMetaData.setTimeOfLastStatusUpdate((cursor.getString(10)));
				huayuMessageMetaData.setImageQuickBloxId((cursor.getString(11)));
				huayuMessageMetaData.setToUserId(cursor.getInt(12));
				huayuMessageMetaData.setMessageSend(cursor.getInt(13) == 1 ? true : false);
				huayuMessageMetaData.setMessageReceived(cursor.getInt(14) == 1 ? true : false);
				huayuMessageMetaData.setTryMeGame(cursor.getInt(15) == 1 ? true : false);
				huayuMessageList.add(huayuMessageMetaData);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		// return message list
		return huayuMessageList;
	}

	/**
	 * This includes every row flagged sent, whatever its messagereceived flag, so it can include
	 * rows that getSendMessagesByStatus skips because both flags are 1.
	 */
	public List<HuayuMessageMetaData> getAllSendMessages() {
		List<HuayuMessageMetaData> huayuMessageList = new ArrayList<HuayuMessageMetaData>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE + " WHERE " + COLUMN_MESSAGE_SEND + " = 1" ;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,null);


		// Looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();

				huayuMessageMetaData.setId(cursor.getInt(0));
				huayuMessageMetaData.setFromUser((cursor.getString(1)));
				huayuMessageMetaData.setToUser((cursor.getString(2)));
				huayuMessageMetaData.setImageUrl((cursor.getString(3)));
				huayuMessageMetaData.setMessageStatus(MessageStatus.valueOf((cursor.getString(4))));
				huayuMessageMetaData.setSecondsAllowed(cursor.getInt(5));
				huayuMessageMetaData.setPuzzleId(cursor.getInt(6));
				huayuMessageMetaData.setMessageText((cursor.getString(7)));
				huayuMessageMetaData.setToPhoneNumber((cursor.getString(8)));
				huayuMessageMetaData.setTimeCreated((cursor.getString(9)));
				huayuMessageMetaData.setTimeOfLastStatusUpdate((cursor.getString(10)));
				huayuMessageMetaData.setImageQuickBloxId((cursor.getString(11)));
				huayuMessageMetaData.setToUserId(cursor.getInt(12));
				huayuMessageMetaData.setMessageSend(cursor.getInt(13) == 1 ? true : false);
				huayuMessageMetaData.setMessageReceived(cursor.getInt(14) == 1 ? true : false);
				huayuMessageMetaData.setTryMeGame(cursor.getInt(15) == 1 ? true : false);
				huayuMessageList.add(huayuMessageMetaData);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		// return message list
		return huayuMessageList;
	}



	// Getting Single HuayuMessage
	public HuayuMessageMetaData getMessagesById(Integer id)
	{
		// Select query by id
		String selectQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE + " WHERE " + COLUMN_ID + " = ? " ;
		SQLiteDatabase db = this.getReadableDatabase();
		// The id is bound as text, and the INTEGER PRIMARY KEY compares it numerically, so '7'
		// finds row 7. A null id becomes the string "null", matches nothing and leaves the
		// returned object blank.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) } );

		HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();

		// Reading the first row, if any
		if (cursor != null && cursor.moveToFirst() ) {
			huayuMessageMetaData.setId(cursor.getInt(0));
			huayuMessageMetaData.setFromUser((cursor.getString(1)));
			huayuMessageMetaData.setToUser((cursor.getString(2)));
			huayuMessageMetaData.setImageUrl((cursor.getString(3)));
			huayuMessageMetaData.setMessageStatus(MessageStatus.valueOf((cursor.getString(4))));
			huayuMessageMetaData.setSecondsAllowed(cursor.getInt(5));
			huayuMessageMetaData.setPuzzleId(cursor.getInt(6));
			huayuMessageMetaData.setMessageText((cursor.getString(7)));
			huayuMessageMetaData.setToPhoneNumber((cursor.getString(8)));
			huayuMessageMetaData.setTimeCreated((cursor.getString(9)));
			huayuMessageMetaData.setTimeOfLastStatusUpdate((cursor.getString(10)));
			huayuMessageMetaData.setImageQuickBloxId((cursor.getString(11)));
			huayuMessageMetaData.setToUserId(cursor.getInt(12));
			huayuMessageMetaData.setMessageSend(cursor.getInt(13) == 1 ? true : false);
			huayuMessageMetaData.setMessageReceived(cursor.getInt(14) == 1 ? true : false);
			huayuMessageMetaData.setTryMeGame(cursor.getInt(15) == 1 ? true : false);
		}

		cursor.close();
		db.close();

		// return message
		return huayuMessageMetaData;
	}


	/**
	 * Only the status, the last-update time and imageid of the row with this id change; the flags
	 * and other fields stay as stored. An id with no matching row changes nothing and raises no
	 * error.
	 */
	public void updateMessageByStatusAndImageId(Integer id, MessageStatus messageStatus, String imageId)
	{
		// String.format with %d accepts the Integer directly. messageStatus.name() throws
		// NullPointerException for a null status before the database is opened.
		Log.d("Inside Update >>", String.format("Id : %d, Status: %s, ImageId: %s", id, messageStatus.name(), imageId));
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGESTATUS, messageStatus.name());
		// Each update stamps the time from DateTimeUtil.getDateTime(), while timecreated is set
		// only on insert, so the orderings by timecreated are unaffected by status changes.
		values.put(COLUMN_TIMEOFLASTSTATUSUPDATE, DateTimeUtil.getDateTime());
		values.put(COLUMN_IMAGEID, imageId);
		db.update(TABLE_HUAYUMESSAGE, values, "id = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	// Updating single HuayuMessage
	public void updateMessageByStatus(Integer id, MessageStatus messageStatus, Boolean messageSend)
	{
		Log.d("Inside Update >>", String.format("Id : %d, Status: %s", id, messageStatus.name()));
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGESTATUS, messageStatus.name());
		values.put(COLUMN_TIMEOFLASTSTATUSUPDATE, DateTimeUtil.getDateTime());
		// This also rewrites the messagesend flag. Passing false drops the row from every
		// sent-side query, such as getAllSendMessages and getSolvedOrFailedSendMessage.
		values.put(COLUMN_MESSAGE_SEND, messageSend ? 1 : 0 );
		db.update(TABLE_HUAYUMESSAGE, values, "id = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	public void updateReceivedMessageByStatus(Integer id, MessageStatus messageStatus, Boolean messageReceived) {
		Log.d("Inside Update >>", String.format("Id : %d, Status: %s", id, messageStatus.name()));
		Log.d(TAG,"updateReceivedMessageByStatus");
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGESTATUS, messageStatus.name());
		values.put(COLUMN_TIMEOFLASTSTATUSUPDATE, DateTimeUtil.getDateTime());
		// The same pattern applies to the received flag: false drops the row from
		// getAllReceivedMessages and getReceivedMessageByStatus.
		values.put(COLUMN_MESSAGE_RECEIVED, messageReceived ? 1 : 0 );

		db.update(TABLE_HUAYUMESSAGE, values, "id = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	// Updating the status of send HuayuMessages matching sender, receiver and image
	public void updateSolvedOrFailedMessage(String fromUser, String toUser, String imageQuickBloxId, MessageStatus messageStatus)
	{

		Log.d(TAG,"updateSolvedOrFailedMessage");

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGESTATUS, messageStatus.name());
		values.put(COLUMN_TIMEOFLASTSTATUSUPDATE, DateTimeUtil.getDateTime());
		// The update matches sent rows by sender, receiver and imageid, so every sent row with
		// that combination is updated, not just one. Rows with NULL in any of these columns never
		// match, because = is not true against NULL.
		db.update(TABLE_HUAYUMESSAGE, values, COLUMN_FROMUSER + " = ? " + "AND " + COLUMN_TOUSER + " = ? " + "AND "
				+ COLUMN_IMAGEID + " =  ? " + "AND " + COLUMN_MESSAGE_SEND + " = ? "  , new String[] { fromUser,toUser,imageQuickBloxId,String.valueOf(1)});
		db.close();
	}

	// Getting HuayuMessages Count
	public int getMessagesCount()
	{
		// The count comes from selecting every row and reading cursor.getCount(); an empty table
		// gives 0.
		String countQuery = "SELECT  * FROM " + TABLE_HUAYUMESSAGE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		// return count
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	// Deleting single HuayuMessage
	public void deleteMessage(int id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Since id is the primary key, this removes at most one row; an unknown id deletes nothing
		// and raises no error.
		db.delete(TABLE_HUAYUMESSAGE, "id = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	// Updating single HuayuMessage
	public void updateReceivedMessageByStatusAndImage(Integer id, MessageStatus messageStatus, Boolean messageReceived, String imageURL)
	{
		Log.d("Inside Update >>", String.format("Id : %d, Status: %s", id, messageStatus.name()));
		Log.d(TAG,"updateReceivedMessageByStatus");
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGESTATUS, messageStatus.name());
		values.put(COLUMN_TIMEOFLASTSTATUSUPDATE, DateTimeUtil.getDateTime());
		values.put(COLUMN_MESSAGE_RECEIVED, messageReceived ? 1 : 0 );
		// This also replaces imageurl along with the status, time and received flag; a null
		// imageURL stores NULL in that column.
		values.put(COLUMN_IMAGEURL, imageURL);
		db.update(TABLE_HUAYUMESSAGE, values, "id = ?", new String[] { String.valueOf(id) });
		db.close();
	}
}
