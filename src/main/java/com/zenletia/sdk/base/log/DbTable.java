package com.zenletia.sdk.base.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The table of a bean class: one column per public long, int or String field, "id" being the
 * row id. Columns are named by the fields of {@link #template}, which hold distinct marker values
 * (a String field its own name, a number field its index), so {@code template.level} names "level".
 */
public class DbTable<T> {
    public T template;
    private final Class<T> type;
    private final String name;
    private final Field[] fields;

    /**
     * A null table name means the class's simple name.
     */
    public DbTable(Class<T> type, String tableName) {
        this.type = type;
        this.name = tableName != null ? tableName : type.getSimpleName();
        // Public fields only, inherited ones included, in no guaranteed order, so a marker index
        // is fixed only within this instance.
        this.fields = type.getFields();
        try {
            // The bean class needs a public no-argument constructor.
            template = type.newInstance();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                // A String field gets its own name, an int field its index; field types other than
                // long, int and String are not supported.
                field.set(template, field.getType() == String.class ? field.getName() : (Object) i);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A comparison for the filtered query, such as condition("<", 500).
     */
    public static class Condition {
        final String op;
        final Object value;

        Condition(String op, Object value) {
            this.op = op;
            this.value = value;
        }
    }

    /**
     * The filtered query's conditions are all joined with AND.
     */
    public static class Filter {
        public Filter and(Object column) {
            return this;
        }

        public Filter build() {
            return this;
        }
    }

    public Condition condition(String op, Object value) {
        return new Condition(op, value);
    }

    public void createTable(SQLiteDatabase db, boolean ifNotExists) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ")
                .append(ifNotExists ? "IF NOT EXISTS " : "").append(name).append(" (");
        for (int i = 0; i < fields.length; i++) {
            String column = fields[i].getName();
            // Any field that is not a String is a number here, so it gets INTEGER.
            String sqlType = fields[i].getType() == String.class ? " TEXT" : " INTEGER";
            // A column named id becomes SQLite's row id alias and is filled in on insert.
            sql.append(i > 0 ? ", " : "").append(column)
                    .append(column.equals("id") ? " INTEGER PRIMARY KEY" : sqlType);
        }
        db.execSQL(sql.append(")").toString());
    }

    /**
     * Inserts every field but id and returns the new row id (-1 on failure).
     */
    public long insert(SQLiteDatabase db, T item) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                // id is left out so SQLite assigns it.
                if (!field.getName().equals("id")) {
                    put(values, field.getName(), field.get(item));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return db.insert(name, null, values);
    }

    /**
     * Rows where every column equals its value (a null value matches NULL).
     */
    public List<T> query(SQLiteDatabase db, int limit, int offset, Object[] columnValues) {
        return query(db, null, limit, offset, columnValues);
    }

    /**
     * Rows matching all the column/value pairs, where a value may be a {@link Condition}.
     */
    public List<T> query(SQLiteDatabase db, Filter filter, int limit, int offset,
                         Object[] columnValues) {
        List<String> args = new ArrayList<>();
        // Built first, so args hold the values in the same order as the placeholders.
        String where = where(columnValues, args);
        List<T> items = new ArrayList<>();
        // Values are bound as strings; INTEGER columns convert them when compared. The limit
        // clause has the form offset,count, so offset 20 and limit 10 return rows 21 to 30.
        Cursor cursor = db.query(name, null, where, args.toArray(new String[0]), null, null, null,
                offset + "," + limit);
        try {
            while (cursor.moveToNext()) {
                T item = type.newInstance();
                for (Field field : fields) {
                    // Every field needs a column of the same name in the result.
                    int index = cursor.getColumnIndex(field.getName());
                    Class<?> fieldType = field.getType();
                    field.set(item, fieldType == String.class ? cursor.getString(index)
                            : fieldType == int.class ? (Object) cursor.getInt(index)
                            : (Object) cursor.getLong(index));
                }
                items.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return items;
    }

    public void update(SQLiteDatabase db, long id, Object[] columnValues) {
        ContentValues values = new ContentValues();
        // Pairs of marker and value; an odd-length array throws when it reads the last value.
        for (int i = 0; i < columnValues.length; i += 2) {
            // Markers are template values such as template.level, not column names.
            put(values, column(columnValues[i]), columnValues[i + 1]);
        }
        // With no pairs, values is empty and SQLiteDatabase.update rejects it.
        db.update(name, values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the rows matching the column/value pairs; a long[] value matches any of its ids.
     */
    public void delete(SQLiteDatabase db, Object[] columnValues) {
        List<String> args = new ArrayList<>();
        // An empty array gives an empty WHERE clause and deletes every row.
        db.delete(name, where(columnValues, args), args.toArray(new String[0]));
    }

    private String where(Object[] columnValues, List<String> args) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < columnValues.length; i += 2) {
            where.append(i > 0 ? " AND " : "").append(column(columnValues[i]));
            // Pairs of marker and value, all joined with AND.
            Object value = columnValues[i + 1];
            // "= NULL" never matches in SQL, so a null value needs IS NULL.
            if (value == null) {
                where.append(" IS NULL");
            } else if (value instanceof long[]) {
                // One placeholder per id, e.g. {3, 7} gives IN (?, ?) with the args "3" and "7".
                long[] ids = (long[]) value;
                where.append(" IN (");
                for (int k = 0; k < ids.length; k++) {
                    where.append(k > 0 ? ", ?" : "?");
                    args.add(String.valueOf(ids[k]));
                }
                where.append(")");
            } else if (value instanceof Condition) {
                where.append(' ').append(((Condition) value).op).append(" ?");
                // e.g. condition("<", 500) on template.level gives level < ? with the arg "500".
                args.add(String.valueOf(((Condition) value).value));
            } else {
                where.append(" = ?");
                args.add(String.valueOf(value));
            }
        }
        return where.toString();
    }

    private String column(Object marker) {
        try {
            for (Field field : fields) {
                // A String marker matches a String field by its name, an Integer marker matches an
                // int field by its index.
                if (field.get(template).equals(marker)) {
                    return field.getName();
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // A column name passed as a String matches only String fields, whose marker is their own
        // name.
        throw new IllegalArgumentException("No column for " + marker);
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value instanceof Number) {
            // Every number is stored as a long, which holds any int value unchanged.
            values.put(column, ((Number) value).longValue());
        } else {
            // Anything else must be a String or null; any other type throws ClassCastException.
            values.put(column, (String) value);
        }
    }
}
