/*
 * Keeps a local SQLite store of paired BLE devices, the users they are shared with, the shares
 * linking a device to a user under a PIN hash, and usage logs fetched from a server. Device
 * addresses become row ids and query arguments through BleManager.getDeviceAddressLong. Shares
 * reach users and logs by joins. The per-user queries rank each share by its latest log time and
 * its highest log action, and pick one share per user with a PIN hash check. Each public method
 * except getCursor opens the database, does its work and closes its cursors and the database
 * itself; the protected overloads take an open handle so several steps can share it.
 */
package eu.syderio.keychain.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import eu.syderio.blelayer.BleManager;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.models.SharedKey;
import eu.syderio.keychain.models.SharedKeyData;
import eu.syderio.keychain.models.User;
import eu.syderio.keychain.models.UserWithAccess;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "smartkey";
	/**
	 * Raising this value makes onUpgrade drop all four tables and recreate them empty, so stored
	 * devices, users, shares and logs are lost.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Column aliases for the single max() result read by getHighestDevicePosition and
	 * getHighestServerLogId.
	 */
	private static final String _HIGHEST_POSITION = "_highest_position";
	private static final String _HIGHEST_SERVER_ID = "_highest_server_id";

	/**
	 * Every table names its key column _ID, so a query selecting both _shared_keys.* and _users.*
	 * returns two _id columns; getSharedKeyData and getUsers alias the share id as _SHARED_KEY_ID
	 * to read it unambiguously.
	 */
	private static final String _KEYS = "_keys";
	public static final String _ID = "_id";
	public static final String _SERIAL_NUMBER = "_serial_number";
	public static final String _POSITION = "_position";

	public static final String _USERS = "_users";
	public static final String _CONTACT_ID = "_contact_id";
	public static final String _RAW_CONTACT_ID = "_raw_contact_id";
	public static final String _NAME = "_name";
	public static final String _FIRSTNAME = "_firstname";
	public static final String _SURNAME = "_surname";
	public static final String _EMAIL = "_email";
	public static final String _THUMBNAIL = "_thumbnail";
	public static final String _PICTURE = "_picture";

	private static final String _SHARED_KEYS = "_shared_keys";
	public static final String _KEY_ID = "_key_id";
	public static final String _USER_ID = "_user_id";
	public static final String _PIN = "_pin";
	public static final String _STATE = "_state";
	public static final String _TIME = "_time";
	public static final String _SINGLE_USE = "_single_use";
	public static final String _EXPIRATION_DATE = "_expiration_date";

	private static final String _LOGS = "_logs";
	public static final String _SERVER_ID = "_server_id";
	public static final String _SHARED_KEY_ID = "_shared_key_id";
	public static final String _ACTION = "_action";
	private static final String _LAST_USE = "_last_use";


    /**
     * SQL fragments are padded with spaces so they can be concatenated straight into CREATE TABLE
     * strings.
     */
    private static final String REAL = " REAL ";
    private static final String TEXT = " TEXT ";
    private static final String INTEGER = " INTEGER ";
    private static final String PRIMARY_KEY = " PRIMARY KEY ";
    private static final String AUTOINCREMENT = " AUTOINCREMENT ";

	private static final String DISTINCT = " distinct ";

	private static final String DESC = " DESC";
	private static final String ASC = " ASC";

	/**
	 * Query strings meant for getCursor, with '?' placeholders that the caller binds in order.
	 */
	public static final String GET_ALL_KEYS_BY_POSITION = "SELECT * FROM " + _KEYS + " ORDER BY " + _POSITION + ASC + ";";
	public static final String GET_ALL_USERS = "SELECT * FROM " + _USERS + " ORDER BY " + _NAME + ASC + ";";
	/**
	 * The LEFT OUTER JOIN on users keeps log rows whose share has no user, such as the placeholder
	 * shares addLogs creates with a NULL _user_id.
	 */
	public static final String GET_ALL_LOG_BY_TIME = "SELECT " + DISTINCT + _LOGS + ".*," + _USERS + ".* FROM " + _SHARED_KEYS + " INNER JOIN " + _LOGS + " ON " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID + " LEFT OUTER JOIN " + _USERS + " ON " + _SHARED_KEYS + '.' + _USER_ID + "=" + _USERS + "." + _ID + " WHERE " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID + " AND " + _SHARED_KEYS + '.' + _KEY_ID + "=?" + " ORDER BY " + _LOGS + '.' + _TIME + DESC + ';';
	public static final String GET_DEVICE_USERS_BY_NAME = "SELECT " + _USERS + ".*, " + _SHARED_KEYS + '.' + _PIN + " FROM " + _USERS + ", " + _SHARED_KEYS + " WHERE " + _SHARED_KEYS + '.' + _USER_ID + "=" + _USERS + '.' + _ID + " AND " + _SHARED_KEYS + '.' + _KEY_ID + "=?" + " ORDER BY " + _USERS + '.' + _NAME + ASC + ";";
	public static final String GET_SHARED_KEY_STATE = "SELECT " + DISTINCT + _LOGS + ".*," + _USERS + ".* FROM " + _SHARED_KEYS + " INNER JOIN " + _USERS + " ON " + _SHARED_KEYS + '.' + _USER_ID + "=" + _USERS + '.' + _ID + " INNER JOIN " + _LOGS + " ON " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID + " WHERE " + _SHARED_KEYS + '.' + _KEY_ID + "=?" + " AND " + _SHARED_KEYS + '.' + _USER_ID + "=?" + " AND (" + _LOGS + '.' + _ACTION + "=0 OR " + _LOGS + '.' + _ACTION + "=5 OR " + _LOGS + '.' + _ACTION + "=4" + ") ORDER BY " + _LOGS + '.' + _TIME + DESC + ';';
	public static final String GET_USER_LOG_BY_TIME = "SELECT " + DISTINCT + _LOGS + ".*," + _USERS + ".* FROM " + _SHARED_KEYS + " INNER JOIN " + _USERS + " ON " + _SHARED_KEYS + '.' + _USER_ID + "=" + _USERS + '.' + _ID + " INNER JOIN " + _LOGS + " ON " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID + " WHERE " + _SHARED_KEYS + '.' + _KEY_ID + "=?" + " AND " + _SHARED_KEYS + '.' + _USER_ID + "=?" + " ORDER BY " + _LOGS + '.' + _TIME + DESC + ';';

	/**
	 * SQLiteOpenHelper opens nothing here; onConfigure, onCreate and onUpgrade run on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Assets.log(getClass(), "constructor");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Assets.log(getClass(), "onCreate");
		try {
			// The key id is the device address as a long, supplied by addDevice and not generated;
			// a serial number may appear only once.
			String sqlCreateCommand = "CREATE TABLE IF NOT EXISTS " + _KEYS + " (" + _ID + INTEGER + PRIMARY_KEY + ", " + _SERIAL_NUMBER + TEXT + ", " + _POSITION + INTEGER + ", " + " UNIQUE(" + _SERIAL_NUMBER + "));";
			db.execSQL(sqlCreateCommand);

			// The UNIQUE e-mail is what insertUser relies on to spot an existing user.
			sqlCreateCommand = "CREATE TABLE IF NOT EXISTS " + _USERS + " (" + _ID + INTEGER + PRIMARY_KEY + AUTOINCREMENT + ", " + _CONTACT_ID + INTEGER + ", " + _RAW_CONTACT_ID + INTEGER + ", " + _NAME + TEXT + ", " + _FIRSTNAME + TEXT + ", " + _SURNAME + TEXT + ", " + _EMAIL + TEXT + ", " + _THUMBNAIL + TEXT + ", " + _PICTURE + TEXT + ", " + " UNIQUE(" + _EMAIL + "));";
			db.execSQL(sqlCreateCommand);

			// Share ids are text: either a share uid from addSharedKey or the server's "expid"
			// from addLogs. The cascading foreign keys make deleting a device or a user remove its
			// shares too.
			sqlCreateCommand = "CREATE TABLE IF NOT EXISTS " + _SHARED_KEYS + " (" + _ID + TEXT + PRIMARY_KEY + ", " + _KEY_ID + INTEGER + ", " + _USER_ID + INTEGER + ", " + _PIN + TEXT + ", " + _STATE + INTEGER + ", " + _TIME + INTEGER + ", " + _SINGLE_USE + INTEGER + ", " + _EXPIRATION_DATE + INTEGER + ", " + " FOREIGN KEY (" + _KEY_ID + ") REFERENCES " + _KEYS + " (" + _ID + ") ON DELETE CASCADE ON UPDATE CASCADE, " + " FOREIGN KEY (" + _USER_ID + ") REFERENCES " + _USERS + " (" + _ID + ") ON DELETE CASCADE ON UPDATE CASCADE);";
			db.execSQL(sqlCreateCommand);

			// The unique server id lets addLogs replace a log it fetches again instead of storing
			// it twice.
			sqlCreateCommand = "CREATE TABLE IF NOT EXISTS " + _LOGS + " (" + _ID + INTEGER + PRIMARY_KEY + AUTOINCREMENT + ", " + _SERVER_ID + INTEGER + ", " + _SHARED_KEY_ID + INTEGER + ", " + _TIME + INTEGER + ", " + _ACTION + INTEGER + ", " + " UNIQUE(" + _SERVER_ID + ")" + " FOREIGN KEY (" + _SHARED_KEY_ID + ") REFERENCES " + _SHARED_KEYS + " (" + _ID + ") ON DELETE CASCADE ON UPDATE CASCADE);";
			db.execSQL(sqlCreateCommand);

			Assets.log(getClass(), "onCreate done");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// The tables' ON DELETE CASCADE clauses act only with foreign keys on.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Assets.log(DatabaseHelper.class, "onUpgrade");

		// Any version increase discards all data and rebuilds the schema through onCreate.
		if(newVersion > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + _KEYS);
			db.execSQL("DROP TABLE IF EXISTS " + _USERS);
			db.execSQL("DROP TABLE IF EXISTS " + _SHARED_KEYS);
			db.execSQL("DROP TABLE IF EXISTS " + _LOGS);

			onCreate(db);
		}
    }

	/**
	 * The caller owns the returned cursor and must close it; the database handle is left open.
	 */
	public Cursor getCursor(String query, String[] values) {
		return getReadableDatabase().rawQuery(query, values);
	}

	public void addDevice(String deviceAddress, String serialNumber, int position) {
		SQLiteDatabase db = getWritableDatabase();

		addDevice(db, deviceAddress, serialNumber, position);

		close(db);
	}

	/**
	 * CONFLICT_IGNORE leaves an existing row with the same address or serial number untouched,
	 * including its position, and the -1 result is not checked.
	 */
	protected void addDevice(SQLiteDatabase db, String deviceAddress, String serialNumber, int position) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(_ID, BleManager.getDeviceAddressLong(deviceAddress));
		contentValues.put(_SERIAL_NUMBER, serialNumber);
		contentValues.put(_POSITION, position);

		db.insertWithOnConflict(_KEYS, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Appends the device after the current highest position, e.g. positions 1, 2 and 5 give 6. One
	 * handle serves both the read and the insert.
	 */
	public void addDevice(String deviceAddress, String serialNumber) {
		SQLiteDatabase db = getWritableDatabase();

		int position = getHighestDevicePosition(db) + 1;
		addDevice(db, deviceAddress, serialNumber, position);

		close(db);
	}

	/**
	 * Matches on the converted address only; the serial number is not checked.
	 */
	public boolean hasDevice(String deviceAddress) {
		boolean exists = false;
		SQLiteDatabase db = getReadableDatabase();
		long id = BleManager.getDeviceAddressLong(deviceAddress);
		Cursor cursor = db.query(_KEYS, new String[]{_ID}, _ID + "=?", new String[]{String.valueOf(id)}, null, null, null);

		if(cursor.moveToFirst()) {
			exists = true;
		}

		close(cursor, db);

		return exists;
	}

	/**
	 * Addresses come back in position order, converted back to strings; an empty table gives an
	 * empty list.
	 */
	public List<String> getDeviceList() {
		SQLiteDatabase db = getReadableDatabase();
		List<String> deviceList = new ArrayList<String>();

		Cursor cursor = db.query(_KEYS, new String[]{_ID}, null, null, null, null, _POSITION + ASC);
		if(cursor.moveToFirst()) {
			do {
				long address = cursor.getLong(cursor.getColumnIndex(_ID));
				String addressString = BleManager.getDeviceAddressString(address);
				deviceList.add(addressString);
			} while(cursor.moveToNext());
		}

		close(cursor, db);

		return deviceList;
	}

	/**
	 * Includes placeholder shares created by addLogs, which have no user.
	 */
	public List<String> getSharedKeyIds(String deviceAddress) {
		SQLiteDatabase db = getReadableDatabase();
		List<String> sharedKeyList = new ArrayList<String>();

		Cursor cursor = db.query(_SHARED_KEYS, new String[]{_ID}, _KEY_ID + "=?", new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress))}, null, null, null);
		if(cursor.moveToFirst()) {
			do {
				String sharedKeyId = cursor.getString(cursor.getColumnIndex(_ID));
				sharedKeyList.add(sharedKeyId);
			} while(cursor.moveToNext());
		}

		close(cursor, db);

		return sharedKeyList;
	}

	private void close(Cursor cursor, SQLiteDatabase db) {
		close(cursor);
		close(db);
	}

	/**
	 * The null and isOpen checks let these helpers run on handles already closed.
	 * getReadableDatabase and getWritableDatabase hand back the helper's shared connection, so
	 * closing it here makes the next call reopen it.
	 */
	private void close(SQLiteDatabase db) {
		if(db != null && db.isOpen()) {
			db.close();
		}
	}

	private void close(Cursor cursor) {
		if(cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * With foreign keys on, deleting the key row cascades to its shares and from them to their
	 * logs; user rows stay.
	 */
	public void removeDevice(String deviceAddress) {
		SQLiteDatabase db = getWritableDatabase();

		db.delete(_KEYS, _ID + "=?", new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress))});

		close(db);
	}

	/**
	 * The user row is resolved or created first because the share row needs its id.
	 * CONFLICT_REPLACE overwrites a share with the same uid, resetting its state to 0.
	 */
	public void addSharedKey(SharedKey sharedKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		SQLiteDatabase db = getWritableDatabase();

		long userId = insertUser(db, sharedKey.getUser(), null, null, 0, 0);
		L.logw(getClass(), "email: %s, userId: %d", sharedKey.getUser().getEmail(), userId);

		ContentValues contentValues = new ContentValues();

		contentValues.put(_ID, sharedKey.getUid());
		contentValues.put(_KEY_ID, BleManager.getDeviceAddressLong(sharedKey.getDeviceAddress()));
		contentValues.put(_USER_ID, userId);
		// The PIN is stored as the MD5 of its uppercased hex, the same way getUserWithRenewList
		// hashes the PIN it is given, so both sides agree regardless of hex case.
		contentValues.put(_PIN, Assets.MD5(sharedKey.getPinCodeHex().toUpperCase()));
		contentValues.put(_STATE, 0);
		contentValues.put(_TIME, sharedKey.getTime());
		contentValues.put(_SINGLE_USE, sharedKey.isSingleUse()?1:0);
		contentValues.put(_EXPIRATION_DATE, sharedKey.getValidUntilTs());

		db.insertWithOnConflict(_SHARED_KEYS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

		close(db);
	}

	/**
	 * Optional arguments given as null or 0 are stored as SQL NULL, and the picture is always
	 * NULL. A user whose id is already non-zero is not written at all; that id is returned
	 * unchanged.
	 */
	private long insertUser(SQLiteDatabase db, User user, String firstname, String surname, long contactId, long rawContactId) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(_NAME, user.getName());
		contentValues.put(_EMAIL, user.getEmail());
		contentValues.put(_THUMBNAIL, user.getThumbnail());

		if(firstname == null) {
			contentValues.putNull(_FIRSTNAME);
		} else {
			contentValues.put(_FIRSTNAME, firstname);
		}

		if(surname == null) {
			contentValues.putNull(_SURNAME);
		} else {
			contentValues.put(_SURNAME, surname);
		}

		contentValues.putNull(_PICTURE);

		if(contactId == 0) {
			contentValues.putNull(_CONTACT_ID);
		} else {
			contentValues.put(_CONTACT_ID, contactId);
		}

		if(rawContactId == 0) {
			contentValues.putNull(_RAW_CONTACT_ID);
		} else {
			contentValues.put(_RAW_CONTACT_ID, rawContactId);
		}

		long userId;
		if(user.getId() == 0) {
			// A known e-mail keeps its row and id, so the shares that point to it stay joined.
			userId = db.insertWithOnConflict(_USERS, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
			// With CONFLICT_IGNORE, -1 here comes from the e-mail UNIQUE clash. The update writes
			// the same values, so on that row the first name, surname, contact ids and picture
			// become NULL when passed as null or 0, as addSharedKey does. The id is then read back
			// by e-mail.
			if(userId == -1) {
				db.update(_USERS, contentValues, _EMAIL + "=?", new String[]{user.getEmail()});
				Cursor cursor = db.query(_USERS, new String[]{_ID}, _EMAIL + "=?", new String[]{user.getEmail()}, null, null, null);
				if(cursor.moveToFirst()) {
					userId = cursor.getLong(0);
				}
				close(cursor);
			}
		} else
			userId = user.getId();

		return userId;
	}

	/**
	 * Only the cursor is closed, since the handle belongs to the caller. On an empty table max()
	 * gives one NULL row, which Android's cursor reads as 0, so the first device gets position 1.
	 */
	protected int getHighestDevicePosition(SQLiteDatabase db) {
		int position = 0;

		String rawQuery = "SELECT max(" + _POSITION + ") as " + _HIGHEST_POSITION + " FROM " + _KEYS;
		Cursor cursor = db.rawQuery(rawQuery, null);
		if(cursor.moveToFirst()) {
			position = cursor.getInt(cursor.getColumnIndex(_HIGHEST_POSITION));
		}

		close(cursor);

		return position;
	}

	/**
	 * The largest server log id over all shares of this device, read as an int; it is 0 when the
	 * device has no logs.
	 */
	public int getHighestServerLogId(String deviceAddress) {
		int maxServerId = 0;
		SQLiteDatabase db = getReadableDatabase();
		String rawQuery = "SELECT max(" + _SERVER_ID + ") as " + _HIGHEST_SERVER_ID + " FROM " + _SHARED_KEYS + ", " + _LOGS + " WHERE " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID + " AND " + _KEY_ID + "=?";
		Cursor cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress))});
		if(cursor.moveToFirst()) {
			maxServerId = cursor.getInt(cursor.getColumnIndex(_HIGHEST_SERVER_ID));
		}

		close(cursor, db);

		return maxServerId;
	}

	/**
	 * A missing "payload" array gives a length of 0, so nothing is written. Each entry is its own
	 * insert with no enclosing transaction. The timestamp is scaled by 1000, e.g. 1700 becomes
	 * 1700000.
	 */
	public void addLogs(String deviceAddress, JSONObject jsonObject) {
		SQLiteDatabase db = getWritableDatabase();
		long keyId = BleManager.getDeviceAddressLong(deviceAddress);

		JSONArray jsonArray = jsonObject.optJSONArray("payload");
		int jsonArrayLength = jsonArray != null ? jsonArray.length() : 0;

		JSONObject jsonObjectEntry;
		for(int jsonArrayIndex=0; jsonArrayIndex<jsonArrayLength; jsonArrayIndex++) {
			try {
				jsonObjectEntry = jsonArray.getJSONObject(jsonArrayIndex);

				String sharedKeyId = jsonObjectEntry.optString("expid");
				long time = jsonObjectEntry.optLong("tstamp", 0) * 1000;
				int action = jsonObjectEntry.optInt("action", 0);
				long serverId = jsonObjectEntry.optLong("logID", 0);

				ContentValues contentValues = new ContentValues();
				contentValues.put(_ID, sharedKeyId);
				contentValues.put(_KEY_ID, keyId);
				contentValues.putNull(_USER_ID);
				contentValues.put(_PIN, "");
				contentValues.put(_STATE, 0);
				// The share row must exist before the log insert because the log's foreign key is
				// enforced. CONFLICT_IGNORE keeps a real share, with its user and PIN, when one
				// already has this id.
				db.insertWithOnConflict(_SHARED_KEYS, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);

				ContentValues logContentValues = new ContentValues();
				logContentValues.put(_SERVER_ID, serverId);
				logContentValues.put(_SHARED_KEY_ID, sharedKeyId);
				logContentValues.put(_TIME, time);
				logContentValues.put(_ACTION, action);
				db.insertWithOnConflict(_LOGS, null, logContentValues, SQLiteDatabase.CONFLICT_REPLACE);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}

		close(db);
	}

	/**
	 * Returns one share of this device for this user, or null if the user has none. Each row is
	 * one share with its latest log time and its highest log action. A share without logs gets
	 * action 0 through ifnull, and its NULL last use reads as 0. The ascending order puts
	 * never-used shares first, then shares by creation time.
	 */
	public SharedKeyData getSharedKeyData(String deviceAddress, long userId, String pinHash) {
		String rawQuery = "SELECT " + _SHARED_KEYS + '.' + _ID + " as " + _SHARED_KEY_ID + ", " + _SHARED_KEYS + ".*, " + _USERS + ".*"
				+ ", max(" + _LOGS + '.' + _TIME + ") as " + _LAST_USE + ", max(ifnull(" + _LOGS + '.' + _ACTION + ", 0)) as _max_action"
				+ " FROM " + _SHARED_KEYS + " LEFT OUTER JOIN " + _USERS + " ON " + _SHARED_KEYS + '.' + _USER_ID + "=" + _USERS + "." + _ID
				+ " LEFT OUTER JOIN " + _LOGS + " ON " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID
				+ " WHERE " + _SHARED_KEYS + '.' + _KEY_ID + "=?" + " AND " + _SHARED_KEYS + '.' + _USER_ID + "=?"
				+ " GROUP BY " + _SHARED_KEYS + '.' + _ID
				+ " ORDER BY " + _LAST_USE + ASC + ", " + _SHARED_KEYS + '.' + _TIME + ASC + ';';

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress)), String.valueOf(userId)});
		List<SharedKeyData> sharedKeyDataList = new ArrayList<SharedKeyData>();
		SharedKeyData sharedKeyData = null;

		if(cursor.moveToFirst()) {
			do {
				String _sharedKeyId = cursor.getString(cursor.getColumnIndex(_SHARED_KEY_ID));
				String _pin = cursor.getString(cursor.getColumnIndex(_PIN));
				int _state = cursor.getInt(cursor.getColumnIndex(_STATE));
				boolean _singleUse = Assets.intToBool(cursor.getInt(cursor.getColumnIndex(_SINGLE_USE)));
				long _expirationDate = cursor.getLong(cursor.getColumnIndex(_EXPIRATION_DATE));
				long _timeStart = cursor.getLong(cursor.getColumnIndex(_TIME));
				String _userName = cursor.getString(cursor.getColumnIndex(_NAME));
				String _userEmail = cursor.getString(cursor.getColumnIndex(_EMAIL));
				String _thumbnail = cursor.getString(cursor.getColumnIndex(_THUMBNAIL));
				// The User is built from the userId argument, not from the row.
				User _user = new User(userId, _userName, _userEmail, _thumbnail);
				long _lastUse = cursor.getLong(cursor.getColumnIndex(_LAST_USE));
				int _lastAction = cursor.getInt(cursor.getColumnIndex("_max_action"));
				SharedKeyData _sharedKeyData = new SharedKeyData(_sharedKeyId, _timeStart, _pin, _state, _lastAction, _singleUse, _expirationDate, _lastUse, _user);
				sharedKeyDataList.add(_sharedKeyData);
			} while(cursor.moveToNext());
		}

		close(cursor, db);

		if(sharedKeyDataList.size() > 0) {
			// A single share is returned as it is. Among several, shares with max action 4 or
			// more, or a PIN hash mismatch, are skipped. The first one left becomes the pick, and
			// later ones replace it only if they are neither single-use nor expiring. Example: A
			// (action 0, PIN ok, single-use), B (action 5), C (action 0, PIN ok, no expiry) gives
			// C; if C had an expiry date, A would stay.
			if(sharedKeyDataList.size() > 1) {
				for(int sharedKeyIndex=0; sharedKeyIndex<sharedKeyDataList.size(); sharedKeyIndex++) {
					SharedKeyData _sharedKeyData = sharedKeyDataList.get(sharedKeyIndex);

					if(_sharedKeyData.getMaxAction() >= 4) {
						continue;
					}

					boolean validPin = _sharedKeyData.hasValidPin(pinHash);
					if(!validPin) {
						continue;
					}

					if(sharedKeyData == null) {
						sharedKeyData = _sharedKeyData;
						continue;
					}

					if(!_sharedKeyData.isSingleUse() && _sharedKeyData.getExpirationDate() == 0) {
						sharedKeyData = _sharedKeyData;
						continue;
					}
				}
			} else {
				sharedKeyData = sharedKeyDataList.get(0);
			}
			// None was made with the current PIN (just changed by a revoke): the latest, as getUsers lists it.
			if(sharedKeyData == null) {
				sharedKeyData = sharedKeyDataList.get(sharedKeyDataList.size() - 1);
			}
		}

		return sharedKeyData;
	}

	/**
	 * Same per-share aggregate as getSharedKeyData, but for every user of the device. It is
	 * ordered by user id first, so each user's shares arrive as one consecutive run for the loop
	 * below to collapse.
	 */
	public List<UserWithAccess> getUsers(String deviceAddress, String pinHash) {
		String rawQuery = "SELECT " + _SHARED_KEYS + '.' + _ID + " as " + _SHARED_KEY_ID + ", " + _SHARED_KEYS + ".*, " + _USERS + ".*"
				+ ", max(" + _LOGS + '.' + _TIME + ") as " + _LAST_USE + ", max(ifnull(" + _LOGS + '.' + _ACTION + ", 0)) as _max_action"
				+ " FROM " + _SHARED_KEYS + " LEFT OUTER JOIN " + _USERS + " ON " + _SHARED_KEYS + '.' + _USER_ID + "=" + _USERS + "." + _ID
				+ " LEFT OUTER JOIN " + _LOGS + " ON " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID
				+ " WHERE " + _SHARED_KEYS + '.' + _KEY_ID + "=?"
				+ " GROUP BY " + _SHARED_KEYS + '.' + _ID
				+ " ORDER BY " + _SHARED_KEYS + '.' + _USER_ID + ", " + _LAST_USE + ASC + ", " + _SHARED_KEYS + '.' + _TIME + ASC + ';';

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress))});
		List<SharedKeyData> sharedKeyDataList = new ArrayList<SharedKeyData>();
		SharedKeyData sharedKeyData = null;

		if(cursor.moveToFirst()) {
			do {
				String _sharedKeyId = cursor.getString(cursor.getColumnIndex(_SHARED_KEY_ID));
				String _pin = cursor.getString(cursor.getColumnIndex(_PIN));
				int _state = cursor.getInt(cursor.getColumnIndex(_STATE));
				boolean _singleUse = Assets.intToBool(cursor.getInt(cursor.getColumnIndex(_SINGLE_USE)));
				long _expirationDate = cursor.getLong(cursor.getColumnIndex(_EXPIRATION_DATE));
				long _timeStart = cursor.getLong(cursor.getColumnIndex(_TIME));
				long _userId = cursor.getLong(cursor.getColumnIndex(_USER_ID));
				String _userName = cursor.getString(cursor.getColumnIndex(_NAME));
				String _userEmail = cursor.getString(cursor.getColumnIndex(_EMAIL));
				String _thumbnail = cursor.getString(cursor.getColumnIndex(_THUMBNAIL));
				User _user = new User(_userId, _userName, _userEmail, _thumbnail);
				long _lastUse = cursor.getLong(cursor.getColumnIndex(_LAST_USE));
				int _lastAction = cursor.getInt(cursor.getColumnIndex("_max_action"));
				SharedKeyData _sharedKeyData = new SharedKeyData(_sharedKeyId, _timeStart, _pin, _state, _lastAction, _singleUse, _expirationDate, _lastUse, _user);
				sharedKeyDataList.add(_sharedKeyData);
			} while(cursor.moveToNext());
		}

		close(cursor, db);

		List<SharedKeyData> distincList = new ArrayList<SharedKeyData>(); // one entry per user
		SharedKeyData prevSharedKeyData = null;

		for(int sharedKeyIndex=0; sharedKeyIndex<sharedKeyDataList.size(); sharedKeyIndex++) {
			SharedKeyData _sharedKeyData = sharedKeyDataList.get(sharedKeyIndex);

			// At each change of user id, the finished run yields its last share that passed the
			// action and PIN checks or, if none did, its last share. Example: user 1 with shares X
			// (action 5) and Y (PIN ok) yields Y; user 2 with only a failing share Z yields Z.
			if(prevSharedKeyData != null) {
				if(prevSharedKeyData.getUser() != null && _sharedKeyData.getUser() != null) {
					if(prevSharedKeyData.getUser().getId() != _sharedKeyData.getUser().getId()) {
						if(sharedKeyData != null) {
							distincList.add(sharedKeyData);
							sharedKeyData = null;
						} else {
							distincList.add(prevSharedKeyData);
						}
					}
				}
			}

			// Failing shares still become prev so that a user with no passing share is represented
			// by its latest share.
			if(_sharedKeyData.getMaxAction() >= 4) {
				prevSharedKeyData = _sharedKeyData;
				continue;
			}

			boolean validPin = _sharedKeyData.hasValidPin(pinHash);
			if(!validPin) {
				prevSharedKeyData = _sharedKeyData;
				continue;
			}

			sharedKeyData = _sharedKeyData;
			prevSharedKeyData = _sharedKeyData;
		}

		// Flushes the last user's run, which the boundary check above never reaches.
		if(prevSharedKeyData != null) {
			if(sharedKeyData != null) {
				distincList.add(sharedKeyData);
			} else {
				distincList.add(prevSharedKeyData);
			}
		}

		List<UserWithAccess> finalUserList = new ArrayList<UserWithAccess>();
		// Drops entries without an e-mail, such as addLogs placeholders with no joined user, and
		// entries whose state is not 0. Access is granted again only for max action below 4 with a
		// matching PIN hash.
		for(SharedKeyData fixedSharedKeyData : distincList) {
			if(TextUtils.isEmpty(fixedSharedKeyData.getUser().getEmail())) {
				continue;
			}

			if(fixedSharedKeyData.getState() != 0) {
				continue;
			}

			finalUserList.add(new UserWithAccess(fixedSharedKeyData.getUser(), ((fixedSharedKeyData.getMaxAction() < 4) && fixedSharedKeyData.hasValidPin(pinHash))));
		}

		// Users with access come first, then by name.
		Collections.sort(finalUserList, new Comparator<UserWithAccess>() {
			@Override
			public int compare(UserWithAccess lhs, UserWithAccess rhs) {
				if(!lhs.hasAccess() && rhs.hasAccess()) {
					return 1;
				}

				if(lhs.hasAccess() && !rhs.hasAccess()) {
					return -1;
				}

				return lhs.getName().compareTo(rhs.getName());
			}
		});

		return finalUserList;
	}

	/**
	 * Returns the action of the newest log with action 0, 4 or 5 on this user's shares of the
	 * device, or -1 when there is none or the user row is missing, which the inner join excludes.
	 * It runs the same SQL as GET_SHARED_KEY_STATE.
	 */
	public int getSharedKeyState(String deviceAddress, long userId) {
		SQLiteDatabase db = getReadableDatabase();
		String rawQuery = "SELECT " + DISTINCT + _LOGS + ".*," + _USERS + ".* FROM " + _SHARED_KEYS + " INNER JOIN " + _USERS + " ON " + _SHARED_KEYS + '.' + _USER_ID + "=" + _USERS + '.' + _ID + " INNER JOIN " + _LOGS + " ON " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID + " WHERE " + _SHARED_KEYS + '.' + _KEY_ID + "=?" + " AND " + _SHARED_KEYS + '.' + _USER_ID + "=?" + " AND (" + _LOGS + '.' + _ACTION + "=0 OR " + _LOGS + '.' + _ACTION + "=5 OR " + _LOGS + '.' + _ACTION + "=4" + ") ORDER BY " + _LOGS + '.' + _TIME + DESC + ';';
		Cursor cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress)), String.valueOf(userId)});
		int logAction = -1;

		if(cursor.moveToFirst()) {
			logAction = cursor.getInt(cursor.getColumnIndex(_ACTION));
		}

		close(cursor, db);

		return logAction;
	}

	/**
	 * Lists a user once for each of its state-0 shares on the device. SQLite's like(X, Y) tests Y
	 * LIKE X, so the stored hash acts as the pattern. Without % or _ in it, _valid is a
	 * case-insensitive equality that gives 1 or 0.
	 */
	public List<UserWithAccess> getUserWithRenewList(String deviceAddress, String pinCodeHex) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		SQLiteDatabase db = getReadableDatabase();
		List<UserWithAccess> userList = new ArrayList<UserWithAccess>();
		String md5 = Assets.MD5(pinCodeHex.toUpperCase());

		String rawQuery = "SELECT " + _USERS + ".*, like(" + _SHARED_KEYS + '.' + _PIN + ", ?) as _valid FROM " + _SHARED_KEYS + " INNER JOIN " + _USERS + " ON " + _SHARED_KEYS + '.' + _USER_ID + "=" + _USERS + '.' + _ID + " WHERE " + _SHARED_KEYS + '.' + _KEY_ID + "=?" + " AND " + _SHARED_KEYS + '.' + _STATE + "=0" + " ORDER BY _valid DESC, " + _USERS + '.' + _NAME + ASC + ';';
		Cursor cursor = db.rawQuery(rawQuery, new String[]{md5, String.valueOf(BleManager.getDeviceAddressLong(deviceAddress))});
		if(cursor.moveToFirst()) {
			do {
				long _userId = cursor.getLong(cursor.getColumnIndex(_ID));
				String _userName = cursor.getString(cursor.getColumnIndex(_NAME));
				String _userEmail = cursor.getString(cursor.getColumnIndex(_EMAIL));
				String _thumbnail = cursor.getString(cursor.getColumnIndex(_THUMBNAIL));
				int _valid = cursor.getInt(cursor.getColumnIndex("_valid"));

				UserWithAccess userWithAccess = new UserWithAccess(new User(_userId, _userName, _userEmail, _thumbnail), (_valid == 1));
				userList.add(userWithAccess);
			} while(cursor.moveToNext());
		}

		close(cursor);

		// A user marked valid loses access when the newest log across their state-0 shares has
		// action 4 or 5. The handle stays open for these queries and is closed after the loop.
		for(int userIndex=0; userIndex<userList.size(); userIndex++) {
			UserWithAccess user = userList.get(userIndex);

			if(user.hasAccess()) {
				rawQuery = "SELECT " + _LOGS + '.' + _ACTION + " FROM " + _SHARED_KEYS + " INNER JOIN " + _LOGS + " ON " + _SHARED_KEYS + '.' + _ID + "=" + _LOGS + '.' + _SHARED_KEY_ID + " WHERE " + _SHARED_KEYS + '.' + _KEY_ID + "=?" + " AND " + _SHARED_KEYS + '.' + _USER_ID + "=?" + " AND " + _SHARED_KEYS + '.' + _STATE + "=0" + " ORDER BY " + _LOGS + '.' + _TIME + DESC + ';';
				cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress)), String.valueOf(user.getId())});
				if(cursor.moveToFirst()) {
					long _action = cursor.getLong(cursor.getColumnIndex(_ACTION));

					if(_action == 5L || _action == 4L) {
						user.setHasAccess(false);
					}
				}

				close(cursor);
			}
		}

		close(db);

		// Sorted like getUsers, with users who have access first and then by name.
		Collections.sort(userList, new Comparator<UserWithAccess>() {
			@Override
			public int compare(UserWithAccess lhs, UserWithAccess rhs) {
				if(!lhs.hasAccess() && rhs.hasAccess()) {
					return 1;
				}

				if(lhs.hasAccess() && !rhs.hasAccess()) {
					return -1;
				}

				return lhs.getName().compareTo(rhs.getName());
			}
		});

		return userList;
	}

	/**
	 * Sets the state of every share this user has on the device; getUsers and getUserWithRenewList
	 * leave out shares whose state is not 0.
	 */
	public void setState(String deviceAddress, long userId, int newState) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put(_STATE, newState);
		db.update(_SHARED_KEYS, contentValues, _KEY_ID + "=? AND " + _USER_ID + "=?", new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress)), String.valueOf(userId)});

		close(db);
	}

	/**
	 * Returns null when no user row has this id.
	 */
	public User getUser(long userId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(_USERS, null, _ID + "=?", new String[]{String.valueOf(userId)}, null, null, null);
		User user = null;

		if(cursor.moveToFirst()) {
			String _userName = cursor.getString(cursor.getColumnIndex(_NAME));
			String _userEmail = cursor.getString(cursor.getColumnIndex(_EMAIL));
			String _thumbnail = cursor.getString(cursor.getColumnIndex(_THUMBNAIL));
			user = new User(userId, _userName, _userEmail, _thumbnail);
		}

		close(cursor, db);

		return user;
	}

	/**
	 * Changes only the name; an unknown id updates nothing.
	 */
	public void updateUser(long userId, String newName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put(_NAME, newName);

		db.update(_USERS, contentValues, _ID + "=?", new String[]{String.valueOf(userId)});

		close(db);
	}

}
