/*
 * Persists player messages in their own SQLite file through the DataHome base: the constructor
 * installs PlayerMessageDbHelper, and the public methods run against mDatabase. setPlayerMessages
 * replaces the whole table inside one transaction. acknowledgePlayerMessage and
 * updatePlayerMessageEconomyDigest change one column on rows matched by code, and
 * getPlayerMessages reads every row back through ModelConversionHelper. The helper builds the
 * schema in two steps, a CREATE TABLE followed by an ALTER that adds economy_digest, and replays
 * the same steps on upgrade.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PlayerMessageDataHome extends DataHome implements LocalStorageConstants
{
    private final static String LOG_TAG = PlayerMessageDataHome.class.getSimpleName();

    /**
     * Only mDatabaseHelper is assigned here; the methods below use mDatabase, which must be set
     * before any of them is called.
     */
    public PlayerMessageDataHome(Context context)
    {
        // create this data home's database helper
        this.mDatabaseHelper = new PlayerMessageDbHelper(context);
    }

    // execAlterPlayerMessagesTableStatement methods
    static void execAlterPlayerMessagesTableStatement31(SQLiteDatabase db)
    {
        // This runs both on fresh creation and when upgrading from below DATABASE_VERSION_V31.
        // SQLite rejects adding a column that already exists, so economy_digest must not also be
        // added to the CREATE statement.
        db.execSQL("ALTER TABLE " + TABLE_PLAYER_MESSAGES +
            " ADD COLUMN " + COLUMN_PLAYER_MESSAGES_ECONOMY_DIGEST + " TEXT");
    }
    // end of execAlterPlayerMessagesTableStatement methods

    // dataHomePlayerMessage getCreateTableStatement methods
    static String getCreatePlayerMessageTableStatement()
    {
        // The created table lacks economy_digest, which the ALTER step adds afterwards. pk
        // autoincrements, and code has no UNIQUE constraint, so several rows may share a code.
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ");
        sb.append(TABLE_PLAYER_MESSAGES);
        sb.append(" (");

        // column declarations
        sb.append("pk");
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        sb.append(COLUMN_PLAYER_MESSAGES_CODE + " TEXT, ");
        sb.append(COLUMN_PLAYER_MESSAGES_TYPE + " TEXT, ");
        sb.append(COLUMN_PLAYER_MESSAGES_TITLE + " TEXT, ");
        sb.append(COLUMN_PLAYER_MESSAGES_MESSAGE + " TEXT, ");
        sb.append(COLUMN_PLAYER_MESSAGES_DATE + " TEXT, ");
        sb.append(COLUMN_PLAYER_MESSAGES_CURRENCY_ADJUSTMENTS + " TEXT, ");
        sb.append(COLUMN_PLAYER_MESSAGES_GOOD_ADJUSTMENTS + " TEXT, ");
        sb.append(COLUMN_PLAYER_MESSAGES_SENDER_SNID + " INTEGER, ");
        sb.append(COLUMN_PLAYER_MESSAGES_SENDER_ZID + " TEXT, ");

        sb.append(COLUMN_PLAYER_MESSAGES_ACKNOWLEDGED + " INTEGER)");

        return sb.toString();
    }
    // end of dataHomePlayerMessage getCreateTableStatement methods

    private void insertPlayerMessage(PlayerMessage playerMessage)
    {
        // get player message values
        ContentValues values = ModelConversionHelper.getContentValues(playerMessage);

        // create player message record
        this.mDatabase.insert(TABLE_PLAYER_MESSAGES, null, values);
    }

    // messages methods
    public boolean acknowledgePlayerMessage(String code)
    {
        // If update throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls back; the catch returns false only after finally runs. Every row with a
        // matching code is updated, and a code that matches no row still returns true.
        mDatabase.beginTransaction();

        try
        {
            ContentValues values = new ContentValues();

            values.put(COLUMN_PLAYER_MESSAGES_ACKNOWLEDGED, 1);

            String[] whereArgs = new String[] {code};

            mDatabase.update(TABLE_PLAYER_MESSAGES, values, COLUMN_PLAYER_MESSAGES_CODE + " = ?", whereArgs);
            mDatabase.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not update acknowledgeable in local db", e);
            return false;
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return true;
    }

    public List<PlayerMessage> getPlayerMessages()
    {
        List<PlayerMessage> playerMessages = new ArrayList<PlayerMessage>();

        // All-null arguments select every column of every row, with no ordering clause.
        Cursor cursor = mDatabase.query(TABLE_PLAYER_MESSAGES, null, null, null, null, null, null);

        try
        {
            while (cursor.moveToNext())
            {
                PlayerMessage playerMessage = ModelConversionHelper.getPlayerMessage(cursor);

                playerMessages.add(playerMessage);
            }
        }
        catch (JSONException e)
        {
            EconomyLog.e(LOG_TAG, "Error parsing JSON for player messages", e);
            // One row that fails to parse makes the whole result null instead of a partial list,
            // so callers must tell null (failure) apart from an empty list (no messages).
            return null;
        }
        finally
        {
            cursor.close();
        }

        return playerMessages;
    }

    public boolean setPlayerMessages(List<PlayerMessage> playerMessages)
    {
        // The delete and the inserts share one transaction, so an exception, including a null list
        // failing in the loop, rolls the delete back and the old messages remain. An empty list
        // commits an empty table.
        mDatabase.beginTransaction();
        try
        {
            // remove all existing local player messages from table
            mDatabase.delete(TABLE_PLAYER_MESSAGES, null, null);

            for (PlayerMessage message : playerMessages)
            {
                // insert player message into local db
                insertPlayerMessage(message);
            }

            // mark transaction as successful
            mDatabase.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not write player message to local database", e);
            return false;
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return true;
    }

    public boolean updatePlayerMessageEconomyDigest(String code, String economyDigest)
    {
        mDatabase.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();

            values.put(COLUMN_PLAYER_MESSAGES_ECONOMY_DIGEST, economyDigest);

            String[] whereArgs = new String[] {code};

            // This uses the same match rule as acknowledgePlayerMessage: all rows with this code
            // get the digest, and zero matches still returns true.
            mDatabase.update(TABLE_PLAYER_MESSAGES, values, COLUMN_PLAYER_MESSAGES_CODE + " = ?", whereArgs);
            mDatabase.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not update player message record digest in local db", e);
            return false;
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return true;
    }

    static class PlayerMessageDbHelper extends SQLiteOpenHelper
    {
        public PlayerMessageDbHelper(Context context)
        {
            // This passes the shared DATABASE_VERSION, so raising it brings this file through
            // onUpgrade on the next open even when no step below applies.
            super(context, LocalStorageConstants.DATA_HOME_PLAYER_MESSAGE, null, LocalStorageConstants.DATABASE_VERSION);
        }

        public void alterTablesOnCreation(SQLiteDatabase db)
        {
            PlayerMessageDataHome.execAlterPlayerMessagesTableStatement31(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The ALTER in alterTablesOnCreation needs the table to exist, so it must run after
            // createTable.
            DataHome.createTable(db, LocalStorageConstants.TABLE_PLAYER_MESSAGES, PlayerMessageDataHome.getCreatePlayerMessageTableStatement());
            alterTablesOnCreation(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The order of these checks matters. With oldVersion 10, the table is dropped and
            // recreated without economy_digest, then the second check (10 < 20) adds the column
            // back; with oldVersion 17, only the ALTER runs. Swapping the checks would drop the
            // newly added column.
            if (oldVersion < LocalStorageConstants.DATABASE_VERSION_V23)
            {
                // drop and recreate player messages
                DataHome.dropTable(db, LocalStorageConstants.TABLE_PLAYER_MESSAGES);
                DataHome.createTable(db, LocalStorageConstants.TABLE_PLAYER_MESSAGES, PlayerMessageDataHome.getCreatePlayerMessageTableStatement());
            }

            if (oldVersion < LocalStorageConstants.DATABASE_VERSION_V31)
            {
                // add economy digest to player message records
                PlayerMessageDataHome.execAlterPlayerMessagesTableStatement31(db);
            }
        }
    }
}
