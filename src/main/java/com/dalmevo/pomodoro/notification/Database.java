/*
 * Stores the app's data in one SQLite file with three tables: notifications kept as Gson JSON
 * beside their notificationId, timer history rows, and a key/value storage table. Each data method
 * opens the writable database, runs one query or write, and closes the database in a finally
 * block, so no connection is held between calls and callers need no open/close order. Reads map
 * columns by position, so they depend on the column order fixed in onCreate. Failures inside the
 * try blocks are logged, and the method then returns 0, null or the list built so far.
 */
package com.dalmevo.pomodoro.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {
    private static final String TAG = Database.class.getSimpleName();

    private static final String DATABASE_NAME = "PomoDatabase";
    /**
     * SQLiteOpenHelper calls onCreate only when the database file does not exist yet, and calls
     * onUpgrade only when this number is raised above the stored version.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String NOTIFICATION_TABLE = "notificationTbl";
    private static final String HISTORY_TABLE = "historyTbl";
    private static final String STORAGE_TABLE = "storageTbl";
    private static final String K_STORAGE_ID = "storage_id";
    private static final String K_STORAGE_KEY = "storage_key";
    private static final String K_STORAGE_VALUE = "storage_value";


    Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // This column order fixes the positions that getNotification and getNotifications read: 0
        // is id, 1 is jsonData, 2 is notificationId.
        String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + NOTIFICATION_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, jsonData TEXT, notificationId INTEGER) ";

        // Positions read by getHistories: 0 id, 1 startedAt, 2 finishedAt, 3 type, 4 name, 5
        // color. Times are stored as REAL.
        String CREATE_HISTORY_TABLE = "CREATE TABLE " + HISTORY_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, startedAt REAL, finishedAt REAL, type TEXT, name TEXT, color TEXT) ";

        // storage_key has no UNIQUE constraint; insertOrUpdateStorage is what keeps one row per
        // key, and getStorage reads the value at position 2.
        String CREATE_STORAGE_TABLE = "CREATE TABLE " + STORAGE_TABLE + " (" + K_STORAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + K_STORAGE_KEY + " TEXT, storage_value TEXT) ";

        sqLiteDatabase.execSQL(CREATE_NOTIFICATION_TABLE);
        sqLiteDatabase.execSQL(CREATE_HISTORY_TABLE);
        sqLiteDatabase.execSQL(CREATE_STORAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * The id column is filled by AUTOINCREMENT. Returns the new row id cast to int, -1 when SQLite
     * rejects the insert, or 0 when an exception is thrown.
     */
    int insertHistory(HistoryModel model) {
        int rowId = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Log.e(TAG, "insertHistory: " + model);
            ContentValues values = new ContentValues();
            values.put("startedAt", model.getStartedAt());
            values.put("finishedAt", model.getFinishedAt());
            values.put("type", model.getType());
            values.put("name", model.getName());
            values.put("color", model.getColor());

            rowId = (int) db.insert(HISTORY_TABLE, null, values);
        } catch (Exception ex) {
            Log.e(TAG, "insertHistory error: " + ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return rowId;
    }

    /**
     * Reads every history row in table order. An empty table gives an empty list, and if a row
     * fails to map, the rows already read are still returned.
     */
    ArrayList<HistoryModel> getHistories() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<HistoryModel> dataList = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + HISTORY_TABLE, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    double startedAt = cursor.getDouble(1);
                    double finishedAt = cursor.getDouble(2);
                    String type = cursor.getString(3);
                    String name = cursor.getString(4);
                    String color = cursor.getString(5);

                    HistoryModel data = new HistoryModel();
                    data.setId(id);
                    data.setStartedAt(startedAt);
                    data.setFinishedAt(finishedAt);
                    data.setType(type);
                    data.setName(name);
                    data.setColor(color);

                    dataList.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "getHistories: exception cause " + ex.getCause() + " message " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return dataList;
    }

    void deleteAllHistories() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // A null where clause with null arguments deletes every row in the table.
            db.delete(HISTORY_TABLE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Looks for an existing row with the key, then updates it if found and inserts otherwise.
     * Because the key column is not unique, this check is what keeps each key to a single row.
     */
    void insertOrUpdateStorage(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + STORAGE_TABLE + " WHERE storage_key = ?", new String[]{String.valueOf(key)});
        try {
            ContentValues values = new ContentValues();
            values.put(K_STORAGE_KEY, key);
            values.put(K_STORAGE_VALUE, value);

            if (!cursor.moveToFirst()) {
                Log.e(TAG, "insertStorage: " + values);
                db.insert(STORAGE_TABLE, null, values);
            } else {
                Log.e(TAG, "updateStorage: " + values);
                db.update(STORAGE_TABLE, values, "storage_key = ?", new String[]{String.valueOf(key)});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the value of the first row with this key, or null when no row matches or reading
     * fails. The early return still runs the finally block, so the cursor and database are closed.
     */
    String getStorage(String key) {
        String exec = "SELECT * FROM " + STORAGE_TABLE + " WHERE storage_key = ?";
        String value = null;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(exec, new String[]{String.valueOf(key)});

        try {
            if (cursor.moveToFirst()) {
                value = cursor.getString(2);
            } else {
                Log.e(TAG, "getStorage: return null, cause can not find Storage key " + key);
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return value;
    }

    /**
     * Matches the notificationId column, not the row id, and uses the first matching row. Gson
     * rebuilds the model from jsonData, then the row id and notificationId columns overwrite
     * whatever the JSON held. Returns null when nothing matches or parsing fails.
     */
    NotificationModel getNotification(int notificationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        NotificationModel notification = null;
        String exec = "SELECT * FROM " + NOTIFICATION_TABLE + " WHERE notificationId = " + notificationId;
        Cursor cursor = db.rawQuery(exec, null);
        try {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                String jsonData = cursor.getString(1);
                int _notificationId = cursor.getInt(2);
                Log.e(TAG, "getNotification -> id:" + id + ", data:" + jsonData + ", notificationId:" + _notificationId);

                notification = new Gson().fromJson(jsonData, NotificationModel.class);
                notification.setId(id);
                notification.setNotificationId(_notificationId);
            } else {
                Log.e(TAG, "getNotification: return null, cause can not find _notificationId " + notificationId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return notification;
    }

    /**
     * Serializes the whole model with Gson and also stores its notificationId in its own column,
     * so lookups and deletes can filter on it without parsing JSON. Returns the row id, -1 on a
     * rejected insert, or 0 on an exception.
     */
    int insertNotification(NotificationModel notification) {
        int rowId = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String jsonData = new Gson().toJson(notification);
            Log.e(TAG, "insert notification: " + jsonData);

            ContentValues values = new ContentValues();
            values.put("jsonData", jsonData);
            values.put("notificationId", notification.getNotificationId());

            rowId = (int) db.insert(NOTIFICATION_TABLE, null, values);
        } catch (Exception ex) {
            Log.e(TAG, "insertNotification error: " + ex);
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return rowId;
    }

    /**
     * Rewrites the row whose id equals the model's row id, so the model needs that id set, as
     * getNotification and getNotifications do. The JSON and notificationId columns are replaced
     * together.
     */
    void updateNotification(NotificationModel notification) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id = " + notification.getId();

        try {

            String jsonData = new Gson().toJson(notification);
            Log.e(TAG, "updateNotification: " + jsonData);

            ContentValues values = new ContentValues();
            values.put("id", notification.getId());
            values.put("jsonData", jsonData);
            values.put("notificationId", notification.getNotificationId());

            db.update(NOTIFICATION_TABLE, values, whereClause, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes every row carrying this notificationId, which can be more than one because the
     * column is not unique.
     */
    void deleteNotification(int notificationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "notificationId=" + notificationId;

        try {
            db.delete(NOTIFICATION_TABLE, whereClause, null);

            Log.e(TAG, "deleteNotification: " + notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns every stored notification, each rebuilt the same way as in getNotification. An empty
     * table gives an empty list, and a failure partway keeps the rows already added.
     */
    ArrayList<NotificationModel> getNotifications() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<NotificationModel> notificationList = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + NOTIFICATION_TABLE, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String data = cursor.getString(1);
                    int notificationId = cursor.getInt(2);

                    NotificationModel notification = new Gson().fromJson(data, NotificationModel.class);
                    notification.setId(id);
                    notification.setNotificationId(notificationId);

                    notificationList.add(notification);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "getNotifications: exception cause " + ex.getCause() + " message " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return notificationList;
    }
}
