/*
 * Caches server data and favourite verses in a SQLite database of five tables, opened through one
 * static helper shared by every instance. Each save goes through replace, which overwrites any row
 * with the same unique key. Each list read orders by _id. Null ids and null parent or category ids
 * are stored as empty strings by orEmpty, and the readers map their arguments the same way, so
 * null and "" select the same group.
 */
package com.alnerel.tattoodesigns.t;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.objects.ImageData;
import com.android.objects.ShayariCategoryData;
import com.android.objects.ShayariData;

import java.util.ArrayList;

/**
 * Local store of what the backend sent (verse categories, verses, idea images and their totals)
 * and of the user's favourite verses. Rows come back in the order they were saved; saving a row
 * again under the same key replaces it. Built in activity field initialisers, so the database is
 * opened only at first use, through the application context.
 */
public class CategoryDao {
    private static final String DB_NAME = "tattoo_designs.db";
    /**
     * Static, so all CategoryDao instances share one helper and one connection; only read or
     * changed under the class lock in db().
     */
    private static DbHelper helper;
    /**
     * May be an activity context; only its application context reaches the static helper.
     */
    private final Context context;

    public CategoryDao(Context context) {
        this.context = context;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        final Context app;

        DbHelper(Context app) {
            // Version 1; raising it runs onUpgrade, which drops and recreates every table.
            super(app, DB_NAME, null, 1);
            this.app = app;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A category is unique per key within a parent: saving it again under the same parent
            // replaces the row, while the same key under another parent is a separate row.
            db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY, item_key TEXT, id TEXT, name TEXT,"
                    + " parent_id TEXT, UNIQUE (item_key, parent_id))");
            db.execSQL("CREATE TABLE shayari (_id INTEGER PRIMARY KEY, item_key TEXT, id TEXT, title TEXT,"
                    + " category_id TEXT, parent_id TEXT, UNIQUE (item_key, category_id, parent_id))");
            // Favourites are unique by verse key alone, whatever category the verse came from.
            db.execSQL("CREATE TABLE favourites (_id INTEGER PRIMARY KEY, item_key TEXT UNIQUE, id TEXT, title TEXT)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, item_key TEXT, id TEXT, name TEXT, image TEXT,"
                    + " thumb TEXT, category_id TEXT, parent_id TEXT, UNIQUE (item_key, category_id, parent_id))");
            // Keyed by category and parent, so each pair holds one count; the count is stored as
            // text and parsed on read.
            db.execSQL("CREATE TABLE totals (category_id TEXT, parent_id TEXT, total_count TEXT,"
                    + " PRIMARY KEY (category_id, parent_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Nothing survives an upgrade, favourites included.
            for (String table : new String[]{"categories", "shayari", "favourites", "images", "totals"}) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    /** One helper per application, so every screen and thread shares one connection. */
    private SQLiteDatabase db() {
        Context app = context.getApplicationContext();
        synchronized (CategoryDao.class) {
            // A new helper is built on first use, or when the application context differs from the
            // stored one; the old helper is closed first.
            if (helper == null || helper.app != app) {
                if (helper != null) {
                    helper.close();
                }
                helper = new DbHelper(app);
            }
            // The first call opens or creates the file and runs onCreate; the shown code never
            // closes the returned database.
            return helper.getWritableDatabase();
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** A verse is known by its id, or by its text when it has none. */
    private static String key(ShayariData data) {
        // A verse with a null id and the title "Love" gets the key "Love"; if both are null the
        // key is "", so all such verses share one favourite row.
        return orEmpty(data.id != null ? data.id : data.title);
    }

    private void replace(String table, ContentValues values) {
        // CONFLICT_REPLACE deletes any row that clashes on a unique key before inserting, so a
        // repeated save leaves a single row, placed after existing rows in _id order.
        db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Drops the cached server data; favourites stay. */
    public void deleteAll() {
        SQLiteDatabase db = db();
        // favourites is not in this list, so marked verses outlive a refresh of the cache.
        for (String table : new String[]{"categories", "shayari", "images", "totals"}) {
            db.delete(table, null, null);
        }
    }

    public void saveCategory(ShayariCategoryData data, String parentId) {
        ContentValues values = new ContentValues();
        // A category without an id is keyed by its name, as verses are by key().
        values.put("item_key", orEmpty(data.id != null ? data.id : data.name));
        values.put("id", data.id);
        values.put("name", data.name);
        values.put("parent_id", orEmpty(parentId));
        replace("categories", values);
    }

    public ArrayList<ShayariCategoryData> getCategories(String parentId) {
        ArrayList<ShayariCategoryData> list = new ArrayList<ShayariCategoryData>();
        Cursor c = db().query("categories", new String[]{"id", "name"}, "parent_id = ?",
                new String[]{orEmpty(parentId)}, null, null, "_id");
        try {
            while (c.moveToNext()) {
                ShayariCategoryData data = new ShayariCategoryData();
                data.id = c.getString(0);
                data.name = c.getString(1);
                list.add(data);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public boolean isFavourite(ShayariData data) {
        Cursor c = db().query("favourites", new String[]{"_id"}, "item_key = ?",
                new String[]{key(data)}, null, null, null);
        try {
            // True when a favourite row with this verse's key exists.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void addFavourite(ShayariData data) {
        ContentValues values = new ContentValues();
        values.put("item_key", key(data));
        values.put("id", data.id);
        values.put("title", data.title);
        replace("favourites", values);
    }

    public void removeFavourite(ShayariData data) {
        db().delete("favourites", "item_key = ?", new String[]{key(data)});
    }

    public void saveShayari(ShayariData data, String categoryId, String parentId) {
        ContentValues values = new ContentValues();
        values.put("item_key", key(data));
        values.put("id", data.id);
        values.put("title", data.title);
        values.put("category_id", orEmpty(categoryId));
        values.put("parent_id", orEmpty(parentId));
        replace("shayari", values);
    }

    /** The favourite verses, in the order they were marked. */
    public ArrayList<ShayariData> getFavouriteShayari() {
        // Every verse read here is flagged is_favourite, while getShayariByCategory flags none,
        // even verses that are also favourites; only isFavourite tells them apart.
        return readShayari(db().query("favourites", new String[]{"id", "title"}, null, null, null, null, "_id"), true);
    }

    public ArrayList<ShayariData> getShayariByCategory(String categoryId, String parentId) {
        return readShayari(db().query("shayari", new String[]{"id", "title"}, "category_id = ? AND parent_id = ?",
                new String[]{orEmpty(categoryId), orEmpty(parentId)}, null, null, "_id"), false);
    }

    private static ArrayList<ShayariData> readShayari(Cursor c, boolean favourite) {
        ArrayList<ShayariData> list = new ArrayList<ShayariData>();
        try {
            while (c.moveToNext()) {
                ShayariData data = new ShayariData();
                data.id = c.getString(0);
                data.title = c.getString(1);
                data.is_favourite = favourite;
                list.add(data);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public ArrayList<ImageData> getImages(String categoryId, String parentId) {
        ArrayList<ImageData> list = new ArrayList<ImageData>();
        Cursor c = db().query("images", new String[]{"id", "name", "image", "thumb"}, "category_id = ? AND parent_id = ?",
                new String[]{orEmpty(categoryId), orEmpty(parentId)}, null, null, "_id");
        try {
            while (c.moveToNext()) {
                ImageData data = new ImageData();
                data.id = c.getString(0);
                data.name = c.getString(1);
                data.image = c.getString(2);
                data.thumb = c.getString(3);
                list.add(data);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void insertImage(ImageData data, String categoryId, String parentId) {
        ContentValues values = new ContentValues();
        // An image without an id is keyed by its image value instead.
        values.put("item_key", orEmpty(data.id != null ? data.id : data.image));
        values.put("id", data.id);
        values.put("name", data.name);
        values.put("image", data.image);
        values.put("thumb", data.thumb);
        values.put("category_id", orEmpty(categoryId));
        values.put("parent_id", orEmpty(parentId));
        replace("images", values);
    }

    /** The number of images the server has for this category; -1 while unknown. */
    public int getTotalCount(String categoryId, String parentId) {
        Cursor c = db().query("totals", new String[]{"total_count"}, "category_id = ? AND parent_id = ?",
                new String[]{orEmpty(categoryId), orEmpty(parentId)}, null, null, null);
        try {
            // A missing row gives -1; a stored value is trimmed before parsing, so " 42 " gives
            // 42, and text that does not parse as a number also gives -1.
            return c.moveToFirst() ? Integer.parseInt(c.getString(0).trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        } finally {
            c.close();
        }
    }

    public void saveTotalCount(String categoryId, String parentId, String totalCount) {
        ContentValues values = new ContentValues();
        values.put("category_id", orEmpty(categoryId));
        values.put("parent_id", orEmpty(parentId));
        // Stored exactly as given; getTotalCount does the parsing.
        values.put("total_count", totalCount);
        replace("totals", values);
    }
}
