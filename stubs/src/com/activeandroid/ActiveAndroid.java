// Stand-in for the ActiveAndroid ORM: one SQLite database ("Application.db", the library's default
// name) in the app's databases dir; each @Table model's table is created from its @Column fields
// (String, long, double) on first use, with an "Id" key.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps models in one SQLite database and creates each model's table on its first save, delete or
 * load, whereas ActiveAndroid creates every table when its database is first opened.
 */
public final class ActiveAndroid {
    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sCreated = new HashSet<Class<?>>();

    public static synchronized void initialize(Context context) {
        sDatabase = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        sCreated.clear();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // Only public fields are mapped here; ActiveAndroid also maps non-public @Column fields.
        for (Field field : type.getFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static synchronized String table(Class<?> type) {
        String name = type.getAnnotation(Table.class).name();
        if (sCreated.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name
                    + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                Class<?> t = field.getType();
                sql.append(", ").append(field.getAnnotation(Column.class).name())
                        .append(t == long.class ? " INTEGER" : t == double.class ? " REAL" : " TEXT");
            }
            sDatabase.execSQL(sql.append(")").toString());
        }
        return name;
    }

    static void save(Model model) {
        String table = table(model.getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else {
                    // Field types other than long or double are cast to String, so other types
                    // fail here, unlike ActiveAndroid.
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (model.mId == null) {
            model.mId = sDatabase.insert(table, null, values);
        } else {
            sDatabase.update(table, values, "Id=?", new String[] { model.mId.toString() });
        }
    }

    static void delete(Model model) {
        if (model.mId != null) {
            sDatabase.delete(table(model.getClass()), "Id=?", new String[] { model.mId.toString() });
            model.mId = null;
        }
    }

    public static <T extends Model> List<T> loadAll(Class<T> type) {
        List<T> items = new ArrayList<T>();
        Cursor cursor = sDatabase.query(table(type), null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                T item = type.getConstructor().newInstance();
                item.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                for (Field field : columns(type)) {
                    int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    Class<?> t = field.getType();
                    field.set(item, t == long.class ? (Object) cursor.getLong(i)
                            : t == double.class ? (Object) cursor.getDouble(i) : cursor.getString(i));
                }
                items.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return items;
    }
}
