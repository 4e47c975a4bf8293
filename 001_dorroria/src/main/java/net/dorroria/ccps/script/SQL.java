/*
 * Script-facing helpers that run SQL against the data model's writable database. The query methods
 * turn bind values into strings with convert, run rawQuery, read the first column or, for
 * selectObjects, every column, and close the cursor in finally. When a query fails, the error is
 * logged with an alert and the method returns null or the partial list built so far instead of
 * throwing. The execute methods use execSQL, remap bind values to long, double or formatted date
 * strings, and catch nothing, so database errors reach the caller.
 */
package net.dorroria.ccps.script;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.datamodel.Database;
import net.dorroria.ccps.obj.widget.ComboBoxValue;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class SQL implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    public static Database getWritableDatabase() {
        // Every helper fetches the database through here on each call, from the DataModel
        // singleton.
        return DataModel.getInstance().getWritableDatabase();
    }

    @ScriptCallable
    public static Boolean selectBoolean(String sql) {
        return selectBoolean(sql, null);
    }

    @ScriptCallable
    public static Boolean selectBoolean(String sql, Object[] bindValues) {
        // Only "y", "1" or "true", in any case, give true. For example "Y" gives true, while
        // "yes", "0", a SQL NULL, no rows or a failed query all give false.
        return stringToBool(selectString(sql, bindValues));
    }

    @ScriptCallable
    public static Boolean stringToBool(String bool) {
        return (bool != null
                && ("y".equalsIgnoreCase(bool)
                || "1".equalsIgnoreCase(bool)
                || "true".equalsIgnoreCase(bool)));
    }

    @ScriptCallable
    public static Integer selectInteger(String sql) {
        // This overload passes an empty array, which convert turns into an empty String array. The
        // overloads that pass null reach rawQuery with null instead.
        return selectInteger(sql, new String[0]);
    }

    @ScriptCallable
    public static Integer selectInteger(String sql, Object[] bindValues) {
        return (Integer) selectObject(sql, bindValues, Integer.class);
    }

    @ScriptCallable
    public static Double selectDouble(String sql) {
        return selectDouble(sql, new String[0]);
    }

    @ScriptCallable
    public static Double selectDouble(String sql, Object[] bindValues) {
        return (Double) selectObject(sql, bindValues, Double.class);
    }

    @ScriptCallable
    public static String selectString(String sql) {
        return selectString(sql, new String[0]);
    }

    @ScriptCallable
    public static String selectString(String sql, Object[] bindValues) {
        return (String) selectObject(sql, bindValues, String.class);
    }

    public static Date selectDate(String sql) {
        return selectDate(sql, new String[0]);
    }

    @ScriptCallable
    public static Date selectDate(String sql, Object[] bindValues) {
        return (Date) selectObject(sql, bindValues, Date.class);
    }

    /**
     * Only the first column of the first row is read, and returnClass picks the getter. A class
     * without a branch, such as Float, yields null. A null returnClass still runs the query but
     * returns null, which executeFunction relies on. Dates are read as strings and parsed by
     * DateUtils.getDateForString.
     */
    public static Object selectObject(String sql, Object[] bindValues, Class<? extends Object> returnClass) {
        Object val = null;
        SQLiteCursor cursor = null;
        try {
            cursor = SQL.getWritableDatabase().rawQuery(sql, convert(bindValues));
            if (cursor.moveToNext() && returnClass != null) {
                // A SQL NULL is returned as null rather than as the getter's value.
                if (cursor.isNull(0)) {
                    val = null;
                } else if (returnClass.equals(Integer.class)) {
                    val = cursor.getInt(0);
                } else if (returnClass.equals(String.class)) {
                    val = cursor.getString(0);
                } else if (returnClass.equals(Double.class)) {
                    val = cursor.getDouble(0);
                } else if (returnClass.equals(Long.class)) {
                    val = cursor.getLong(0);
                } else if (returnClass.equals(Date.class)) {
                    String dateString = cursor.getString(0);
                    val = DateUtils.getDateForString(dateString);
                }
            }
        } catch (Exception e) {
            LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return val;
    }

    @ScriptCallable
    public static List<String> selectColumnStrings(String sql) {
        return selectColumnStrings(sql, null);
    }

    @ScriptCallable
    public static List<String> selectColumnStrings(String sql, Object[] bindValues) {
        List<String> strings = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = SQL.getWritableDatabase().rawQuery(sql, convert(bindValues));
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                strings.add(value);
            }
        } catch (Exception e) {
            LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return strings;
    }

    @ScriptCallable
    public static List<Integer> selectColumnIntegers(String sql) {
        return selectColumnIntegers(sql, null);
    }

    @ScriptCallable
    public static List<Integer> selectColumnIntegers(String sql, Object[] bindValues) {
        List<Integer> integers = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = SQL.getWritableDatabase().rawQuery(sql, convert(bindValues));
            while (cursor.moveToNext()) {
                integers.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return integers;
    }

    public static List<Float> selectColumnFloats(String sql) {
        return selectColumnFloats(sql, null);
    }

    public static List<Float> selectColumnFloats(String sql, Object[] bindValues) {
        List<Float> floats = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = SQL.getWritableDatabase().rawQuery(sql, convert(bindValues));
            while (cursor.moveToNext()) {
                floats.add(cursor.getFloat(0));
            }
        } catch (Exception e) {
            LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return floats;
    }

    @ScriptCallable
    public static HashMap<String, Object> selectRow(String sql) {
        return selectRow(sql, null);
    }

    @ScriptCallable
    public static HashMap<String, Object> selectRow(String sql, Object[] bindValues) {
        List<HashMap<String, Object>> objects = selectObjects(sql, bindValues);
        if (objects != null && !objects.isEmpty()) {
            return objects.get(0);
        } else {
            return null;
        }
    }

    @ScriptCallable
    public static List<HashMap<String, Object>> selectObjects(String sql) {
        return selectObjects(sql, null);
    }

    @ScriptCallable
    public static List<HashMap<String, Object>> selectObjects(String sql, Object[] bindValues) {
        List<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
        SQLiteCursor cursor = null;
        try {
            cursor = SQL.getWritableDatabase().rawQuery(sql, convert(bindValues));
            while (cursor.moveToNext()) {
                HashMap<String, Object> valueMap = new HashMap<String, Object>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);

                    SQLiteCursor.Type columnType = cursor.getColumnType(i);
                    Object value = null;
                    // BLOB columns come back as byte[]. Every other column is read with getString,
                    // so numeric columns arrive as String values, not Integer.
                    if (columnType != null && columnType.equals(SQLiteCursor.Type.BLOB)) {
                        byte[] blobValue = cursor.getBlob(i);
                        if (blobValue != null) {
                            value = blobValue;
                        }
                    }
                    // This also covers a BLOB column whose value is null. If getString fails, only
                    // a warning is logged and the key maps to null, so one bad column does not
                    // drop the row.
                    if (value == null) {
                        try {
                            value = cursor.getString(i);
                        } catch (Exception e) {
                            LOG.warn(SQL.class, "Exception for string: " + sql, e);
                        }
                    }

                    valueMap.put(columnName, value);
                }
                objects.add(valueMap);
            }
        } catch (Exception e) {
            LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return objects;
    }

    public static List<ComboBoxValue> selectComboBoxValues(String sql) {
        List<ComboBoxValue> comboBoxValues = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = SQL.getWritableDatabase().rawQuery(sql, new String[0]);
            while (cursor.moveToNext()) {
                // Each row needs at least two columns, and the first two are passed in order to
                // the ComboBoxValue constructor. This method takes no bind values.
                comboBoxValues.add(new ComboBoxValue(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return comboBoxValues;
    }

    @ScriptCallable
    public static void execute(String sql) {
        execute(sql, null);
    }

    @ScriptCallable
    public static void executeFunction(String function) {
        // The expression is prefixed with "SELECT ", so "f(1)" runs as "SELECT f(1)". The null
        // returnClass discards the result, and errors are alerted rather than thrown.
        SQL.selectObject("SELECT " + function, new Object[0], null);
    }

    @ScriptCallable
    public static void execute(String sql, Object... bindValues) {
        // execute(sql) arrives here with a null array and takes the execSQL overload without bind
        // values.
        if (bindValues != null && bindValues.length > 0) {
            Object[] newBindValues = remapBindValues(sql, bindValues);
            SQL.getWritableDatabase().execSQL(sql, newBindValues);
        } else {
            SQL.getWritableDatabase().execSQL(sql);
        }
    }

    /**
     * One shared SimpleDateFormat, which is not thread-safe on its own, so remapBindValues formats
     * under its lock. The pattern is year-month-day hour:minute:second on a 24-hour clock.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Rewrites the caller's array in place and returns that same array. Boolean becomes 1L or 0L,
     * Integer becomes long, Float becomes double, and Date becomes a formatted string, so {true,
     * 7, 2.5f} turns into {1L, 7L, 2.5d}. Nulls, byte[], String, Long and Double stay as they are,
     * and any other type stays too after a warning is logged.
     */
    private static Object[] remapBindValues(String sql, Object[] bindValues) {
        for (int i = 0; i < bindValues.length; i++) {
            Object bindvalue = bindValues[i];
            if (bindvalue != null) {
                if (bindvalue instanceof Boolean) {
                    bindValues[i] = ((Boolean) bindvalue == true ? 1l : 0l);
                } else if (bindvalue instanceof Integer) {
                    bindValues[i] = (long) ((Integer) bindvalue);
                } else if (bindvalue instanceof Float) {
                    bindValues[i] = (double) (Float) bindvalue;
                } else if (bindvalue instanceof Date) {
                    synchronized (dateFormat) {
                        bindValues[i] = dateFormat.format((Date) bindvalue);
                    }
                } else if (bindvalue instanceof byte[]) {
                    //Do nothing we want to leave the BLOB as is.
                } else if (bindvalue instanceof String || bindvalue instanceof Long || bindvalue instanceof Double) {
                    //Do nothing since none of these need a special handler.
                } else {
                    LOG.warn(SQL.class, "Invalid bind value with no special handler: " + bindValues[i].getClass() + " SQL: " + sql);
                }
            }
        }
        return bindValues;
    }

    /**
     * A null array gives null. Null entries are replaced with "" in the caller's array as well,
     * and every entry becomes its toString(), so {5, null, true} turns into {"5", "", "true"}.
     */
    private static String[] convert(Object[] objects) {
        String[] strings = null;
        if (objects != null) {
            strings = new String[objects.length];
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] == null) {
                    objects[i] = "";
                }
                strings[i] = objects[i].toString();
            }
        }
        return strings;
    }

    @ScriptCallable
    public static void execute(String[] sqls) {
        SQL.getWritableDatabase().execSQL(sqls);
    }
}
