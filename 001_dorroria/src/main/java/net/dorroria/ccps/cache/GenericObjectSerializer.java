/*
 * Converts objects to and from a compact binary form by walking their instance fields through
 * reflection. toStream writes the class name and then the object, and fromStream reads the name,
 * loads the class and rebuilds an instance through fromBytes. The write and read methods mirror
 * each other type by type, so the byte layout stays readable only while both branches change
 * together. Both directions list fields through getOrderedFields, which caches a name-sorted list
 * per class; fromBytes caches no-arg constructors. Both caches are static maps shared by every
 * caller.
 */
package net.dorroria.ccps.cache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Generic Object serialization. Objects are "serialized" by writing the values of all non-static, non-transient fields.
 */
public class GenericObjectSerializer {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Per-class cache of serializable fields, filled once per class by getOrderedFields; the order
     * stored here defines the stream layout for that class.
     */
    private static Map<Class<?>, List<Field>> fieldMap = new HashMap<Class<?>, List<Field>>();

    /**
     * Per-class cache of no-arg constructors already made accessible, used by fromBytes only for
     * top-level and static nested classes; inner-class constructors are looked up on each call.
     */
    private static Map<Class<?>, Constructor<?>> constructorMap = new HashMap<Class<?>, Constructor<?>>();

    private static GenericObjectSerializer instance = new GenericObjectSerializer();

    /**
     * Get the serialization singleton.
     *
     * @return the serializer
     */
    public static GenericObjectSerializer getInstance() {
        return instance;
    }

    /**
     * Output obj to the provided stream, readable by the fromStream methods.
     *
     * @param obj the object to serialize.
     * @param out the stream to write to.
     * @throws IOException if an error occurs.
     */
    public void toStream(Object obj, OutputStream out) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        // The class name goes first, written through the String branch (int length then chars), so
        // fromStream can load the class before it knows how to read the rest.
        write(dataOut, obj.getClass().getName(), String.class, null);
        // A Bitmap goes through the Bitmap branch of write, which adds a presence flag and PNG
        // bytes, matching what fromBytes expects for Bitmap.class. Any other object is written
        // field by field with no presence flag; obj must be non-null, since getClass is already
        // called on it.
        if (obj instanceof Bitmap) {
            write(dataOut, obj, Bitmap.class, null);
        } else {
            writeObject(obj, dataOut);
        }
    }

    /**
     * Writes each field value in the shared sorted order, using the field's declared and generic
     * types to choose the encoding. A failure on one field is logged and the loop goes on with the
     * next field.
     */
    private void writeObject(Object obj, DataOutputStream out) throws IOException {
        List<Field> fieldList = getOrderedFields(obj.getClass());
        for (Field f : fieldList) {
            try {
                write(out, f.get(obj), f.getType(), f.getGenericType());
            } catch (Exception e) {
                LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
            }
        }
    }

    /**
     * Read an object from the provided stream as output by toStream.
     *
     * @param in the stream to read from.
     * @return the object read.
     * @throws IOException if an error occurs.
     * @throws ClassNotFoundException if the object's class cannot be found.
     */
    public Object fromStream(InputStream in) throws IOException, ClassNotFoundException {
        DataInputStream dataIn = new DataInputStream(in);
        // Reads back the class name written by toStream and resolves it with Class.forName. No
        // enclosing objects are supplied, so a non-static inner class gets a fresh enclosing
        // instance from that class's no-arg constructor.
        String className = (String) read(dataIn, String.class, null);
        return fromBytes(dataIn, Class.forName(className), null);
    }

    /**
     * Read an object from the provided stream as output by toStream. Objects returned by this method
     * will have all their fields' values deep-initialized, meaning if they contain objects, those objects will also
     * be created, and so on.
     *
     * @param in the stream to read from.
     * @param objClass the class of object to return.
     * @param enclosingClassObjects objects that may be used to create instances of enclosing classes, if any. May be null.
     * @return the object read.
     */
    public Object fromStream(DataInputStream in, Class<?> objClass, Object[] enclosingClassObjects) {
        return fromBytes(in, objClass, enclosingClassObjects);
    }

    /**
     * Read an object from the provided stream as output by toStream. Objects returned by this method
     * will have all their fields' values deep-initialized, meaning if they contain objects, those objects will also
     * be created, and so on.
     *
     * @param in the stream to read from.
     * @param objClass the class of object to return.
     * @param enclosingClassObjects objects that may be used to create instances of enclosing classes, if any. May be null.
     * @return the object read.
     */
    public Object fromBytes(DataInputStream in, Class<?> objClass, Object[] enclosingClassObjects) {
        // Builds an instance first, then fills its fields in getOrderedFields order, reading each
        // one with read. A Bitmap is instead read whole by the Bitmap branch of read. Any failure
        // in construction or in reading a field is logged and returns null, leaving the rest of
        // that object's bytes unread in the stream.
        Object object;
        if (objClass == Bitmap.class) {
            try {
                object = read(in, objClass, null);
            } catch (Exception e) {
                LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
                return null;
            }
        } else {
            try {
                // A non-static inner class needs its enclosing instance to be constructed. The
                // first element of enclosingClassObjects whose class equals the enclosing class
                // exactly is used; a subclass instance does not match. Without a match a new
                // enclosing object is made from its no-arg constructor, which must exist or null
                // is returned.
                Class<?> enclosingClass = objClass.getEnclosingClass();
                if (enclosingClass != null && !Modifier.isStatic(objClass.getModifiers())) {
                    Object enclosingObj = null;
                    if (enclosingClassObjects != null) {
                        for (Object obj : enclosingClassObjects) {
                            if (obj != null && obj.getClass().equals(enclosingClass)) {
                                enclosingObj = obj;
                                break;
                            }
                        }
                    }
                    if (enclosingObj == null) {
                        Constructor<?> enclosingConstructor = enclosingClass.getDeclaredConstructor();
                        enclosingConstructor.setAccessible(true);
                        enclosingObj = enclosingConstructor.newInstance();
                    }
                    // Under reflection, an inner class's no-argument constructor takes the
                    // enclosing instance as its sole parameter, which is what this lookup finds.
                    Constructor<?> c = objClass.getDeclaredConstructor(enclosingClass);
                    c.setAccessible(true);
                    object = c.newInstance(enclosingObj);
                } else {
                    // The first get runs without a lock. On a miss the lock is taken and the map
                    // checked again, so only one thread builds and stores the accessible
                    // constructor. The class must declare a no-arg constructor.
                    Constructor<?> c = constructorMap.get(objClass);
                    if (c == null) {
                        synchronized (constructorMap) {
                            c = constructorMap.get(objClass);
                            if (c == null) {
                                c = objClass.getDeclaredConstructor();
                                c.setAccessible(true);
                                constructorMap.put(objClass, c);
                            }
                        }
                    }
                    object = c.newInstance();
                }
            } catch (Exception e) {
                LOG.error(GenericObjectSerializer.class, e.getMessage() + " (" + objClass.getName() + ")", e);
                return null;
            }
            // Field order must equal the order writeObject used, which holds because both take the
            // list from getOrderedFields for the same class.
            List<Field> fieldList = getOrderedFields(objClass);
            for (Field field : fieldList) {
                try {
                    field.set(object, read(in, field.getType(), field.getGenericType()));
                } catch (Exception e) {
                    LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
                    return null;
                }
            }
        }
        return object;
    }

    // Fields are sorted by name so that writing and reading use the same order.
    private List<Field> getOrderedFields(Class<?> objClass) {
        List<Field> fieldList = fieldMap.get(objClass);
        if (fieldList == null) {
            synchronized (fieldMap) {
                fieldList = fieldMap.get(objClass);
                if (fieldList == null) {
                    fieldList = new ArrayList<Field>();
                    populateFieldList(objClass, fieldList);
                    // Sorting is by simple name only. Collections.sort is stable, so a superclass
                    // field and a subclass field sharing a name keep the superclass-first order
                    // from populateFieldList. Example: a superclass field b and a subclass field a
                    // are stored as a, b.
                    Collections.sort(fieldList, new Comparator<Field>() {
                        public int compare(Field f1, Field f2) {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });
                    fieldMap.put(objClass, fieldList);
                }
            }
        }
        return fieldList;
    }

    /**
     * Collects fields from the top of the hierarchy down: it recurses into the superclass first,
     * stopping below Object, so superclass fields are added before the class's own. Synthetic
     * fields, such as an inner class's reference to its outer instance, are skipped along with
     * transient and static ones. Each kept field is made accessible so private values can be read
     * and set.
     */
    private void populateFieldList(Class<?> objClass, List<Field> fieldList) {
        Class<?> superClass = objClass.getSuperclass();
        if (superClass != null && superClass != Object.class) {
            populateFieldList(superClass, fieldList);
        }
        Field[] fields = objClass.getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                if (!field.isSynthetic() && !Modifier.isTransient(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fieldList.add(field);
                }
            }
        }
    }

    /**
     * Decodes one value of the given declared type, mirroring write branch by branch. Primitives
     * are read bare. Boxed types, arrays, collections, maps, Bitmap, enums and plain objects start
     * with a one-byte flag: 0 means null, and any other value means a value follows. Strings use
     * their int length instead, with -1 for null. genericType is consulted only for collections
     * and maps.
     */
    private Object read(DataInputStream in, Class<?> type, Type genericType) throws IOException {
        if (type == byte.class) {
            return in.readByte();
        }
        if (type == Byte.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return in.readByte();
        }
        if (type == char.class) {
            return in.readChar();
        }
        if (type == Character.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return in.readChar();
        }
        if (type == boolean.class) {
            return in.readBoolean();
        }
        if (type == Boolean.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return in.readBoolean();
        }
        if (type == double.class) {
            return in.readDouble();
        }
        if (type == Double.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return in.readDouble();
        }
        if (type == float.class) {
            return in.readFloat();
        }
        if (type == Float.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return in.readFloat();
        }
        if (type == int.class) {
            return in.readInt();
        }
        // Example: an Integer 5 arrives as 01 then 00 00 00 05; a null Integer is the single byte
        // 00 with nothing after it.
        if (type == Integer.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return in.readInt();
        }
        if (type == long.class) {
            return in.readLong();
        }
        if (type == Long.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return in.readLong();
        }
        if (type == short.class) {
            return in.readShort();
        }
        if (type == Short.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return in.readShort();
        }
        // Strings are an int count of chars followed by two bytes per char. Example: "ab" is 00 00
        // 00 02 00 61 00 62. A count of -1 means null and 0 means the empty string, so the two
        // read back as distinct values.
        if (type == String.class) {
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            if (length == 0) {
                return "";
            }
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = in.readChar();
            }
            return new String(chars);
        }
        // Arrays are a flag, an int length, then each element decoded as the component type. A
        // primitive int[] element costs four bytes; an Integer[] element costs five, or one if
        // null.
        if (type.isArray()) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            int length = in.readInt();
            Class<?> componentType = type.getComponentType();
            if (componentType == null) {
                return null;
            }
            Object arrayObj = Array.newInstance(componentType, length);
            for (int i = 0; i < length; i++) {
                Array.set(arrayObj, i, read(in, componentType, null));
            }
            return arrayObj;
        }
        if (Collection.class.isAssignableFrom(type)) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            int length = in.readInt();
            Class<?> collectionClass = null;
            // An interface or abstract declared type cannot be instantiated, so List types become
            // ArrayList and Set types become LinkedHashSet, which keeps insertion order. Any other
            // such type throws here, outside the try, so the exception leaves read. A concrete
            // declared type is instantiated through its no-arg constructor.
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                if (List.class.isAssignableFrom(type)) {
                    collectionClass = ArrayList.class;
                } else if (Set.class.isAssignableFrom(type)) {
                    collectionClass = LinkedHashSet.class;
                } else {
                    throw new RuntimeException("Unhandled Collection type: " + type);
                }
            } else {
                collectionClass = type;
            }
            // The element class comes first from the declared type's first generic interface, and
            // otherwise from the field's generic type. Example: a field declared List<String> has
            // type List, whose interface Collection<E> gives only a type variable, so the field's
            // List<String> supplies String.
            Class<?> collectionType = GenericTypeResolver.getTypeClass(type);
            if (collectionType == null && genericType != null) {
                collectionType = GenericTypeResolver.getTypeClass(genericType);
            }
            try {
                Collection<?> c = (Collection) collectionClass.newInstance();
                Method addMethod = type.getMethod("add", Object.class);
                Object cObj;
                for (int i = 0; i < length; i++) {
                    cObj = read(in, collectionType, null);
                    addMethod.invoke(c, cObj);
                }
                return c;
            } catch (Exception e) {
                LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
                return null;
            }
        }
        // Maps use the same layout as collections, with key then value for each entry. An
        // interface or abstract declared map becomes a LinkedHashMap, and mapTypes[0] and
        // mapTypes[1] give the key and value classes.
        if (Map.class.isAssignableFrom(type)) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            int length = in.readInt();
            Class<?> mapClass = null;
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                mapClass = LinkedHashMap.class;
            } else {
                mapClass = type;
            }
            Class<?>[] mapTypes = GenericTypeResolver.getTypeClasses(type);
            if (mapTypes == null && genericType != null) {
                mapTypes = GenericTypeResolver.getTypeClasses(genericType);
            }
            try {
                Map<?, ?> m = (Map) mapClass.newInstance();
                Method putMethod = type.getMethod("put", Object.class, Object.class);
                Object key;
                Object val;
                for (int i = 0; i < length; i++) {
                    key = read(in, mapTypes[0], null);
                    val = read(in, mapTypes[1], null);
                    putMethod.invoke(m, key, val);
                }
                return m;
            } catch (Exception e) {
                LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
                return null;
            }
        }
        if (type == Bitmap.class) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            // The payload is a length-prefixed PNG byte block. InputStream.read may return fewer
            // bytes than requested, so the loop keeps reading at offset total until length bytes
            // are in or the stream ends.
            int length = in.readInt();
            byte[] arrayObj = new byte[length];
            int read;
            int total = 0;
            while ((read = in.read(arrayObj, total, length - total)) != -1) {
                total += read;
                if (total >= length) {
                    break;
                }
            }
            return GraphicsFactory.decodeBytes(arrayObj);
        }
        // Enums are matched by constant name, so reordering constants keeps old data readable,
        // while a renamed or removed constant reads back as null.
        if (type.isEnum()) {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            String val = (String) read(in, String.class, null);
            for (Object enumConst : type.getEnumConstants()) {
                if (val.equals(((Enum) enumConst).name())) {
                    return enumConst;
                }
            }
            return null;
        } else {
            byte b = in.readByte();
            if (b == (byte) 0) {
                return null;
            }
            return fromBytes(in, type, null);
        }
    }

    /**
     * The branch is chosen by the declared type passed in, not by obj's runtime class. Branches
     * must stay in the same order as in read, because an earlier test takes precedence, for
     * example isArray before the Collection check.
     */
    private void write(DataOutputStream out, Object obj, Class<?> type, Type genericType) throws IOException {
        if (type == byte.class) {
            // DataOutputStream.write(int) emits only the low eight bits, which is exactly one byte
            // here; the null flags below use the same call to write 0 or 1.
            out.write(((Byte) obj).byteValue());
        } else if (type == Byte.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.write(((Byte) obj).byteValue());
            }
        } else if (type == char.class) {
            out.writeChar(((Character) obj).charValue());
        } else if (type == Character.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.writeChar(((Character) obj).charValue());
            }
        } else if (type == boolean.class) {
            out.writeBoolean(((Boolean) obj).booleanValue());
        } else if (type == Boolean.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.writeBoolean(((Boolean) obj).booleanValue());
            }
        } else if (type == double.class) {
            out.writeDouble(((Double) obj).doubleValue());
        } else if (type == Double.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.writeDouble(((Double) obj).doubleValue());
            }
        } else if (type == float.class) {
            out.writeFloat(((Float) obj).floatValue());
        } else if (type == Float.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.writeFloat(((Float) obj).floatValue());
            }
        } else if (type == int.class) {
            out.writeInt(((Integer) obj).intValue());
        } else if (type == Integer.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.writeInt(((Integer) obj).intValue());
            }
        } else if (type == long.class) {
            out.writeLong(((Long) obj).longValue());
        } else if (type == Long.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.writeLong(((Long) obj).longValue());
            }
        } else if (type == short.class) {
            out.writeShort(((Short) obj).shortValue());
        } else if (type == Short.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.writeShort(((Short) obj).shortValue());
            }
        } else if (type == String.class) {
            String s = (String) obj;
            if (s == null) {
                out.writeInt(-1);
            } else {
                // s.length() counts UTF-16 chars, so a character outside the Basic Multilingual
                // Plane takes two entries.
                out.writeInt(s.length());
                for (int i = 0; i < s.length(); i++) {
                    out.writeChar(s.charAt(i));
                }
            }
        } else if (type.isArray()) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                out.writeInt(Array.getLength(obj));
                Class<?> arrayType = type.getComponentType();
                if (arrayType != null) {
                    for (int i = 0; i < Array.getLength(obj); i++) {
                        write(out, Array.get(obj, i), arrayType, null);
                    }
                } else {
                    LOG.warn(GenericObjectSerializer.class, "Failed to write object " + obj.toString() + " because component type is null");
                }
            }
        } else if (Collection.class.isAssignableFrom(type)) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                Collection<?> c = (Collection) obj;
                out.writeInt(c.size());
                // The element class is resolved the same way as in read so both sides pick the
                // same class; each element is then written as that class rather than its own.
                Class<?> collectionType = GenericTypeResolver.getTypeClass(type);
                if (collectionType == null && genericType != null) {
                    collectionType = GenericTypeResolver.getTypeClass(genericType);
                }
                for (Object cObj : c) {
                    write(out, cObj, collectionType, null);
                }
            }
        } else if (Map.class.isAssignableFrom(type)) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                Map<?, ?> m = (Map) obj;
                out.writeInt(m.size());
                Class<?>[] mapTypes = GenericTypeResolver.getTypeClasses(type);
                if (mapTypes == null && genericType != null) {
                    mapTypes = GenericTypeResolver.getTypeClasses(genericType);
                }
                // Entries are written in the map's own key iteration order, with each value looked
                // up by get; read puts them back in that order.
                for (Object key : m.keySet()) {
                    write(out, key, mapTypes[0], null);
                    write(out, m.get(key), mapTypes[1], null);
                }
            }
        } else if (type == Bitmap.class) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                // The bitmap is compressed to PNG at quality 100 into memory first, so its byte
                // count can be written ahead of the bytes.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ((Bitmap) obj).compress(Bitmap.Format.PNG, 100, bout);
                byte[] b = bout.toByteArray();
                out.writeInt(b.length);
                out.write(b);
            }
        } else if (type.isEnum()) {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                write(out, ((Enum) obj).name(), String.class, null);
            }
        } else {
            if (obj == null) {
                out.write(0);
            } else {
                out.write(1);
                // Nested objects carry a presence flag, unlike the top-level object written by
                // toStream.
                writeObject(obj, out);
            }
        }
    }

}
