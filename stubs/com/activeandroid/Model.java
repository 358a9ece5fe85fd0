// Stand-in replacement for the ActiveAndroid ORM library, written for this project:
// each @Table class is a SQLite table (integer key Id, a column per @Column field).
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Model {
    private static SQLiteDatabase db;
    /**
     * Tables are created lazily, per class, the first time table() sees that class, whereas
     * ActiveAndroid creates every model's table when the database is created.
     */
    private static final Set<Class<?>> created = ConcurrentHashMap.newKeySet();
    private Long mId;

    /** Called by app.Application.onCreate: a fresh handle on the app's database. */
    public static void open(Context context) {
        db = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        db.setForeignKeyConstraintsEnabled(true);
        created.clear();
    }

    public Long getId() {
        return mId;
    }

    public Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(getClass())) {
                String name = f.getAnnotation(Column.class).name();
                Object v = f.get(this);
                if (v == null) values.putNull(name);
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Date) values.put(name, ((Date) v).getTime());
                else if (v instanceof Model) values.put(name, ((Model) v).mId);
                else if (v instanceof Number) values.put(name, ((Number) v).longValue());
                else values.put(name, v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = table(getClass());
        if (mId == null) mId = db.insertOrThrow(table, null, values);
        else db.update(table, values, "Id = ?", new String[] {mId.toString()});
        return mId;
    }

    public void delete() {
        db.delete(table(getClass()), "Id = ?", new String[] {String.valueOf(mId)});
    }

    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return rows(type, foreignKey + " = ?", mId);
    }

    /** The rows of type's table matching where (null for all), args bound as text, booleans as 0/1. */
    public static <T extends Model> List<T> rows(Class<T> type, String where, Object... args) {
        String[] bound = new String[args.length];
        for (int i = 0; i < args.length; i++)
            bound[i] = args[i] instanceof Boolean ? ((Boolean) args[i] ? "1" : "0") : String.valueOf(args[i]);
        List<T> result = new ArrayList<>();
        String sql = "SELECT * FROM " + table(type) + (where == null ? "" : " WHERE " + where);
        try (Cursor c = db.rawQuery(sql, bound)) {
            while (c.moveToNext()) {
                // Each row yields a new object, so reading the same row twice gives two instances,
                // whereas ActiveAndroid reuses a cached instance per Id.
                T m = type.getDeclaredConstructor().newInstance();
                ((Model) m).mId = c.getLong(c.getColumnIndexOrThrow("Id"));
                for (Field f : columns(type)) {
                    int i = c.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
                    Class<?> t = f.getType();
                    if (c.isNull(i)) continue;
                    if (t == String.class) f.set(m, c.getString(i));
                    else if (t == boolean.class || t == Boolean.class) f.set(m, c.getLong(i) != 0);
                    else if (t == Date.class) f.set(m, new Date(c.getLong(i)));
                    else if (t == int.class || t == Integer.class) f.set(m, c.getInt(i));
                    else if (t == long.class || t == Long.class) f.set(m, c.getLong(i));
                    else {
                        List<? extends Model> ref = rows(t.asSubclass(Model.class), "Id = ?", c.getLong(i));
                        f.set(m, ref.isEmpty() ? null : ref.get(0));
                    }
                }
                result.add(m);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (f.isAnnotationPresent(Column.class)) {
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    /** The table name of type, creating the table (and those it refers to) when first needed. */
    private static String table(Class<?> type) {
        String name = type.getAnnotation(Table.class).name();
        if (!created.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            StringBuilder keys = new StringBuilder();
            for (Field f : columns(type)) {
                Column col = f.getAnnotation(Column.class);
                sql.append(", ").append(col.name()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
                if (Model.class.isAssignableFrom(f.getType())) {
                    keys.append(", FOREIGN KEY(").append(col.name()).append(") REFERENCES ").append(table(f.getType()))
                            .append("(Id) ON DELETE ").append(col.onDelete().name().replace('_', ' '))
                            .append(" ON UPDATE ").append(col.onUpdate().name().replace('_', ' '));
                }
            }
            db.execSQL(sql.append(keys).append(")").toString());
            created.add(type);
        }
        return name;
    }
}
