/*
 * Reads typed values from the current row of an Android Cursor, with each type offered by column
 * index or by column name, and with or without a default chosen by the caller. The name overloads
 * look up the index with getColumnIndex and pass it to the index overloads. Those return the
 * default when the index is -1 (no such column) or the cell is SQL NULL. The JSON getters read the
 * cell through getString and parse its text, so a missing column, a NULL cell or empty text all
 * yield the default. Numbers default to 0, strings to null, and JSON to the two shared empty
 * instances.
 */
package com.meldelix.sdk.mobileads.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseModel {
    /**
     * Tag for the messages the JSON getters log when parsing fails.
     */
    private static final String LOG_TAG = DatabaseModel.class.getSimpleName();

    /**
     * Default for the JSON object getters that take no default argument; every such call that
     * falls back returns this one instance rather than a new object.
     */
    public static final JSONObject _emptyJsonObject = new JSONObject();
    /**
     * Plays the same role for the JSON array getters: any fallback result is this single shared
     * instance.
     */
    public static final JSONArray _emptyJsonArray = new JSONArray();

    public static float getFloat(Cursor rowCursor, int columnIndex) {
        return DatabaseModel.getFloat(rowCursor, columnIndex, 0);
    }

    public static float getFloat(Cursor rowCursor, int columnIndex, float nullValue) {
        // getColumnIndex returns -1 for a name the cursor lacks; checking it first means isNull
        // and getFloat never receive -1.
        if (columnIndex == -1 || rowCursor.isNull(columnIndex)) {
            return nullValue;
        }
        else {
            return rowCursor.getFloat(columnIndex);
        }
    }

    public static float getFloat(Cursor rowCursor, String columnName) {
        return DatabaseModel.getFloat(rowCursor, columnName, 0);
    }

    public static float getFloat(Cursor rowCursor, String columnName, float nullValue) {
        // An unknown name gives -1, which the index overload turns into nullValue; for example,
        // getFloat(c, "missing", 2.5f) returns 2.5f.
        int columnIndex = rowCursor.getColumnIndex(columnName);

        return DatabaseModel.getFloat(rowCursor, columnIndex, nullValue);
    }

    public static int getInt(Cursor rowCursor, int columnIndex) {
        return DatabaseModel.getInt(rowCursor, columnIndex, 0);
    }

    public static int getInt(Cursor rowCursor, int columnIndex, int nullValue) {
        if (columnIndex == -1 || rowCursor.isNull(columnIndex)) {
            return nullValue;
        }
        else {
            return rowCursor.getInt(columnIndex);
        }
    }

    public static int getInt(Cursor rowCursor, String columnName) {
        return DatabaseModel.getInt(rowCursor, columnName, 0);
    }

    public static int getInt(Cursor rowCursor, String columnName, int nullValue) {
        int columnIndex = rowCursor.getColumnIndex(columnName);

        return DatabaseModel.getInt(rowCursor, columnIndex, nullValue);
    }

    public static JSONArray getJSONArray(Cursor rowCursor, int columnIndex) {
        return DatabaseModel.getJSONArray(rowCursor, columnIndex, _emptyJsonArray);
    }

    public static JSONArray getJSONArray(Cursor rowCursor, int columnIndex, JSONArray nullValue) {
        // With a null default, a missing column and a NULL cell both arrive as null, and the
        // isEmpty check below treats null like empty text.
        String stringValue = DatabaseModel.getString(rowCursor, columnIndex, null);

        // Only non-empty text is parsed, and that requires a real column, so the getColumnName
        // call in the log never receives -1.
        if (!TextUtils.isEmpty(stringValue)) {
            try {
                // The default is overwritten only when parsing succeeds; when JSONArray throws,
                // the catch logs the error and nullValue keeps the caller's default, so text such
                // as "[1," returns the default array.
                nullValue = new JSONArray(stringValue);
            }
            catch (JSONException jse) {
                Log.e(
                        LOG_TAG,
                        "Bad JSONArray Data for field ("
                                + rowCursor.getColumnName(columnIndex)
                                + "): "
                                + stringValue,
                        jse);
            }
        }

        return nullValue;
    }

    public static JSONArray getJSONArray(Cursor rowCursor, String columnName) {
        return DatabaseModel.getJSONArray(rowCursor, columnName, _emptyJsonArray);
    }

    public static JSONArray getJSONArray(Cursor rowCursor, String columnName, JSONArray nullValue) {
        int columnIndex = rowCursor.getColumnIndex(columnName);

        return DatabaseModel.getJSONArray(rowCursor, columnIndex, nullValue);
    }

    public static JSONObject getJSONObject(Cursor rowCursor, int columnIndex) {
        return DatabaseModel.getJSONObject(rowCursor, columnIndex, _emptyJsonObject);
    }

    public static JSONObject getJSONObject(Cursor rowCursor, int columnIndex, JSONObject nullValue) {
        // Reads the cell the same way as getJSONArray, so a missing column, a NULL cell or empty
        // text returns nullValue unchanged.
        String stringValue = DatabaseModel.getString(rowCursor, columnIndex, null);

        if (!TextUtils.isEmpty(stringValue)) {
            // Data that can't be parsed yields null rather than the default.
            nullValue = DatabaseModel.getJSONObject(stringValue, rowCursor.getColumnName(columnIndex));
        }

        return nullValue;
    }

    public static JSONObject getJSONObject(Cursor rowCursor, String columnName) {
        return DatabaseModel.getJSONObject(rowCursor, columnName, _emptyJsonObject);
    }

    public static JSONObject getJSONObject(Cursor rowCursor, String columnName, JSONObject nullValue) {
        int columnIndex = rowCursor.getColumnIndex(columnName);

        return DatabaseModel.getJSONObject(rowCursor, columnIndex, nullValue);
    }

    /**
     * Using a string containing JSON, generates a {@link JSONObject}.
     * @param jsonAsString The JSON rendered as a {@link String}
     * @param debugName A helpful {@link String} used for identifying the object being loaded in the
     *                  event of an error
     * @return If the input {@link String} was empty or blank, null will be returned.  If parsing of
     * the {@link String} failed, null will be returned.  Otherwise, the parsed {@link JSONObject}
     * is returned.
     */
    public static JSONObject getJSONObject(String jsonAsString, String debugName) {
        // Starts as null, so a failed parse caught below returns null; debugName is used only in
        // the log message.
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(jsonAsString);
        }
        catch (JSONException jse) {
            Log.e(
                    LOG_TAG,
                    "Bad JSONObject Data for field (" + debugName + "): " + jsonAsString,
                    jse);
        }

        return jsonObject;
    }

    public static long getLong(Cursor rowCursor, int columnIndex) {
        return DatabaseModel.getLong(rowCursor, columnIndex, 0);
    }

    public static long getLong(Cursor rowCursor, int columnIndex, long nullValue) {
        if (columnIndex == -1 || rowCursor.isNull(columnIndex)) {
            return nullValue;
        }
        else {
            return rowCursor.getLong(columnIndex);
        }
    }

    public static long getLong(Cursor rowCursor, String columnName) {
        return DatabaseModel.getLong(rowCursor, columnName, 0L);
    }

    public static long getLong(Cursor rowCursor, String columnName, long nullValue) {
        int columnIndex = rowCursor.getColumnIndex(columnName);

        return DatabaseModel.getLong(rowCursor, columnIndex, nullValue);
    }

    public static String getString(Cursor rowCursor, int columnIndex) {
        return DatabaseModel.getString(rowCursor, columnIndex, null);
    }

    public static String getString(Cursor rowCursor, int columnIndex, String nullValue) {
        // String getters default to null, so a caller can't tell a missing column from a NULL cell
        // unless it passes a distinct nullValue.
        if (columnIndex == -1 || rowCursor.isNull(columnIndex)) {
            return nullValue;
        }
        else {
            return rowCursor.getString(columnIndex);
        }
    }

    public static String getString(Cursor rowCursor, String columnName) {
        return DatabaseModel.getString(rowCursor, columnName, null);
    }

    public static String getString(Cursor rowCursor, String columnName, String nullValue) {
        int columnIndex = rowCursor.getColumnIndex(columnName);

        return DatabaseModel.getString(rowCursor, columnIndex, nullValue);
    }
}
