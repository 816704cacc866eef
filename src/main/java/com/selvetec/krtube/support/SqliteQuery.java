/*
 * Wraps one SQLite database file for storing favorite videos. Generic helpers build and run SQL
 * for selecting, inserting and creating tables, and the favor* methods use them with a fixed
 * seven-column list for the "favor" table. OpenHelper creates no schema, so callers use isTable
 * and favorTableCreate to make the table before reading or writing it. Rows come back as maps from
 * column name to string value.
 */
package com.selvetec.krtube.support;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SqliteQuery {
    private SQLiteDatabase mDb;
    private OpenHelper opener;
    public SqliteQuery(Context context, String dbName)
    {
        try
        {
            // The file sits under the app's own databases directory at version 1. If opening
            // fails, mDb stays null and later calls end in their catch blocks: selectTable returns
            // an empty list and isTable returns false.
            opener = new OpenHelper(context, "/data/data/" + context.getPackageName() + "/databases/" + dbName, null, 1);
            mDb = opener.getWritableDatabase();
        }
        catch(Exception e)
        {
        }
    }
    @SuppressLint("NewApi")
    public ArrayList<HashMap> selectTable(ArrayList<String> params, String table, String whereStr)
    {
        ArrayList<HashMap> lres = new ArrayList<HashMap>();
        try
        {
            // whereStr is pasted into the SQL verbatim, so callers must escape any values in it,
            // as favorInsert does. For example, params [videoId, title], table "favor" and where
            // "" give "select videoId,title from favor".
            String dataList = "select ";
            for(int i = 0; i < params.size(); i++)
            {
                dataList = dataList + params.get(i) + ",";
            }
            // Drops the trailing comma. With an empty params list the query becomes "select from
            // favor", which fails and yields an empty list.
            dataList = dataList.substring(0, dataList.length() - 1);
            if(whereStr.equals("")) dataList = dataList + " from " + table;
            else dataList = dataList + " from " + table + " where " + whereStr;

            Cursor cursor = null;
            cursor = mDb.rawQuery(dataList, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                HashMap map = new HashMap();
                for(int i = 0; i < cursor.getColumnCount(); i++)
                {
                    // Column i is stored under params.get(i), so keys follow the order of params.
                    // NULL and BLOB columns are not put in the map, and get returns null for them.
                    int type = cursor.getType(i);
                    switch (type)
                    {
                        case Cursor.FIELD_TYPE_INTEGER:
                            int valueInt = cursor.getInt(i);
                            map.put(params.get(i), String.valueOf(valueInt));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            float valueFloat = cursor.getFloat(i);
                            map.put(params.get(i), String.valueOf(valueFloat));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            String valueString = cursor.getString(i);
                            map.put(params.get(i), String.valueOf(valueString));
                            break;
                    }
                }
                lres.add(map);
                cursor.moveToNext();
            }
            cursor.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return lres;
    }
    public boolean insertTable(String table, ContentValues values)
    {
        // Returns false only when an exception escapes insert.
        try
        {
            mDb.insert(table, null, values);
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    public boolean createTable(String table_id, ArrayList<String> Columns)
    {
        try
        {
            String main = "";
            for(int i = 0; i < Columns.size(); i++)
            {
                // The first column becomes the primary key and no column gets a type. For example,
                // [videoId, title] gives "create table favor (videoId primary key,title)".
                if(i == 0) 	main += Columns.get(i) + " primary key,";
                else			main += Columns.get(i) +",";
            }
            String create_sql = "create table " + table_id + " (" + main.substring(0, main.length() -1) + ")";
            mDb.execSQL(create_sql);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The result is true in every case, so only isTable shows whether the table exists.
        return true;
    }
    public  void favorInsert(String videoId, String thumbUrl, String title,
                             String date, String hits, String playTime, String author)
    {
        try
        {
            // The escaped lookup keeps one row per videoId: an existing id returns early and
            // leaves the stored row unchanged.
            ArrayList<HashMap> temp = favorSelect("videoId = " + DatabaseUtils.sqlEscapeString(String.valueOf(videoId)));
            if(temp.size() > 0){
                return;
            }

            ContentValues values = new ContentValues();
            values.put("videoId", videoId);
            values.put("thumbUrl", thumbUrl);
            values.put("title", title);
            values.put("date", date);
            values.put("hits", hits);
            values.put("playTime", playTime);
            values.put("author", author);
            insertTable("favor", values);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public ArrayList<HashMap> favorSelect(String whereStr)
    {

        // This list sets both the selected columns and the map keys of each returned row.
        ArrayList<String> lref = new ArrayList<String>();
        lref.add("videoId");
        lref.add("thumbUrl");
        lref.add("title");
        lref.add("date");
        lref.add("hits");
        lref.add("playTime");
        lref.add("author");


        ArrayList<HashMap> lres = selectTable(lref, "favor", whereStr);
        for(int i = 0; i < lres.size(); i++)
        {
            HashMap map = lres.get(i);
            String videoId = (String)map.get("videoId");
            map.put("videoId", videoId);
            String thumbUrl = (String)map.get("thumbUrl");

            map.put("thumbUrl", thumbUrl);

            String title = (String)map.get("title");

            map.put("title", title);

            String date = (String)map.get("date");

            map.put("date", date);

            String hits = (String)map.get("hits");

            map.put("hits", hits);

            String playTime = (String)map.get("playTime");

            map.put("playTime", playTime);

            String author = (String)map.get("author");

            map.put("author", author);


            lres.set(i, map);
        }
        return lres;
    }

    public void favorTableCreate(){
        ArrayList<String> alData = new ArrayList<String>();
        alData.add("videoId");
        alData.add("thumbUrl");
        alData.add("title");
        alData.add("date");
        alData.add("hits");
        alData.add("playTime");
        alData.add("author");

        createTable("favor", alData);
    }

    public void favorDelete(String videoId){
        try
        {
            // Binding videoId as an argument needs no escaping. An id that is not stored deletes
            // nothing, and any exception is dropped.
            mDb.delete("favor", "videoId=?", new String[]{videoId});
        }
        catch(Exception e)
        {
        }
    }
    public boolean isTable(String tableName) {
        try {
            // Looks the name up in sqlite_master as a bound parameter; any match means the table
            // exists.
            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name = ?";
            Cursor cursor = null;
            cursor = mDb.rawQuery(sql, new String[]{tableName});
            cursor.moveToFirst();
            int count = cursor.getCount();
            cursor.close();
            if(count > 0) {
                return true;
            }
            else {
                return false;
            }
        }
        catch(Exception e) {
            return false;
        }
    }
    /**
     * onCreate and onUpgrade do nothing, so the favor table exists only after favorTableCreate has
     * run.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, null, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
