package com.adventnet.wms.common;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The program's text form for maps, lists and events, as JSON.
 *
 * getString: a String comes back unchanged, a Boolean, number or character as its plain text, a
 * Map as a JSON object, a Collection or array as a JSON array (nested the same way). Any other
 * object of the program (an event) is a JSON object: the table its own toString writes when that
 * is a JSON object (FileInfo, RemoteFile), otherwise its instance fields (not static, not
 * transient) by name. A JDK object that is none of these is written as its toString.
 *
 * getObject: a JSON object becomes a Hashtable, an array an ArrayList (nested the same way), every
 * scalar a String, a JSON null nothing (it is left out of a Hashtable); text that is not JSON comes
 * back as it is.
 *
 * getEvent / getWMSServiceCBEvent build the event from its JSON object: through its constructor
 * from a Hashtable when it has one (the table form), else its no-argument constructor and then
 * each field found in the object, turned into the field's declared type (nested objects alike).
 */
public class HttpDataWraper {

    private static final Logger LOGGER = Logger.getLogger(HttpDataWraper.class.getName());

    // Named, not imported: this class compiles and works before the event classes do.
    private static final String EVENT_CLASS = "com.adventnet.wms.common.WmsEvent";
    private static final String SERVICE_CB_EVENT_CLASS = "com.adventnet.wms.common.service.callback.WMSServiceCBEvent";

    // Objects being written on this thread: guards against cycles, and against a toString that
    // itself calls getString(this).
    private static final ThreadLocal<IdentityHashMap<Object, Boolean>> WRITING = ThreadLocal.withInitial(IdentityHashMap::new);

    public static String getString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof Boolean || obj instanceof Number || obj instanceof Character) {
            return String.valueOf(obj);
        }
        return String.valueOf(toJSON(obj));
    }

    public static Object getObject(String str) {
        if (str == null) {
            return null;
        }
        String text = str.trim();
        try {
            if (text.startsWith("{")) {
                return toJava(new JSONObject(text));
            }
            if (text.startsWith("[")) {
                return toJava(new JSONArray(text));
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.FINE, "HDW --> not JSON, returned as it is: {0}", ex.getMessage());
        }
        return str;
    }

    /**
     * The WmsEvent that getString wrote as str, or null when str is not a JSON object.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getEvent(String str) {
        return (T) toEvent(EVENT_CLASS, str);
    }

    /**
     * The WMSServiceCBEvent that getString wrote as str, or null when str is not a JSON object.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getWMSServiceCBEvent(String str) {
        return (T) toEvent(SERVICE_CB_EVENT_CLASS, str);
    }

    private static Object toEvent(String className, String str) {
        if (str == null || !str.trim().startsWith("{")) {
            LOGGER.log(Level.WARNING, "HDW --> not an event: {0}", str);
            return null;
        }
        try {
            return convert(Class.forName(className), new JSONObject(str.trim()));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "HDW --> cannot read " + className + " from " + str, ex);
            return null;
        }
    }

    // ---- writing ----

    private static Object toJSON(Object v) {
        if (v == null) {
            return JSONObject.NULL;
        }
        if (v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Long
                || v instanceof Short || v instanceof Byte || v instanceof java.math.BigInteger || v instanceof java.math.BigDecimal
                || v instanceof JSONObject || v instanceof JSONArray) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(v) : v;
        }
        if (v instanceof Number || v instanceof Character) {
            return String.valueOf(v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        IdentityHashMap<Object, Boolean> writing = WRITING.get();
        if (writing.containsKey(v)) {
            // A cycle: the object is written once, its inner reference to itself as nothing.
            return JSONObject.NULL;
        }
        writing.put(v, Boolean.TRUE);
        try {
            if (v instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) v).entrySet()) {
                    json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
                }
                return json;
            }
            if (v instanceof Collection) {
                JSONArray json = new JSONArray();
                for (Object item : (Collection<?>) v) {
                    json.put(toJSON(item));
                }
                return json;
            }
            if (v.getClass().isArray()) {
                JSONArray json = new JSONArray();
                for (int i = 0; i < Array.getLength(v); i++) {
                    json.put(toJSON(Array.get(v, i)));
                }
                return json;
            }
            if (v.getClass().getModule().isNamed()) {
                return String.valueOf(v);
            }
            JSONObject table = ownTable(v);
            return table != null ? table : fieldsToJSON(v);
        } finally {
            writing.remove(v);
        }
    }

    /**
     * The JSON object the class's own toString writes, or null when it has none or writes
     * something else. v is marked as being written, so a toString that calls getString(this)
     * comes back here as a cycle and is not used.
     */
    private static JSONObject ownTable(Object v) {
        try {
            if (v.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
                return null;
            }
            String text = v.toString();
            if (text != null && text.trim().startsWith("{")) {
                return new JSONObject(text.trim());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "HDW --> toString of {0} is not a JSON object", v.getClass().getName());
        }
        return null;
    }

    private static JSONObject fieldsToJSON(Object v) {
        JSONObject json = new JSONObject();
        for (Field field : fields(v.getClass())) {
            try {
                Object value = field.get(v);
                if (value != null) {
                    json.put(field.getName(), toJSON(value));
                }
            } catch (IllegalAccessException ex) {
                LOGGER.log(Level.FINE, "HDW --> field {0} not readable", field.getName());
            }
        }
        return json;
    }

    private static ArrayList<Field> fields(Class<?> cls) {
        ArrayList<Field> list = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class && !c.getModule().isNamed(); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    // ---- reading ----

    private static Object toJava(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            Hashtable<String, Object> table = new Hashtable<>();
            for (String key : obj.keySet()) {
                Object value = toJava(obj.get(key));
                if (value != null) {
                    table.put(key, value);
                }
            }
            return table;
        }
        if (json instanceof JSONArray) {
            JSONArray arr = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                list.add(toJava(arr.get(i)));
            }
            return list;
        }
        return String.valueOf(json);
    }

    private static Object fromJSON(Class<?> cls, JSONObject json) throws Exception {
        Constructor<?> constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object obj = constructor.newInstance();
        for (Field field : fields(cls)) {
            if (!json.has(field.getName())) {
                continue;
            }
            Object value = convert(field.getGenericType(), json.get(field.getName()));
            if (value != null || !field.getType().isPrimitive()) {
                field.set(obj, value);
            }
        }
        return obj;
    }

    /**
     * The JSON value as an object of the given (declared) type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Type type, Object json) throws Exception {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            return toJava(json);
        }
        String text = String.valueOf(json);
        if (raw == String.class) {
            return text;
        }
        if (raw == int.class || raw == Integer.class) {
            return Integer.valueOf(text);
        }
        if (raw == long.class || raw == Long.class) {
            return Long.valueOf(text);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (raw == double.class || raw == Double.class) {
            return Double.valueOf(text);
        }
        if (raw == float.class || raw == Float.class) {
            return Float.valueOf(text);
        }
        if (raw == short.class || raw == Short.class) {
            return Short.valueOf(text);
        }
        if (raw == byte.class || raw == Byte.class) {
            return Byte.valueOf(text);
        }
        if (raw == char.class || raw == Character.class) {
            return text.isEmpty() ? null : text.charAt(0);
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, text);
        }
        if (Map.class.isAssignableFrom(raw) && json instanceof JSONObject) {
            Map map = (Map) newContainer(raw, Hashtable.class, ConcurrentHashMap.class);
            JSONObject obj = (JSONObject) json;
            Type valueType = typeArgument(type, 1);
            Type keyType = typeArgument(type, 0);
            for (String key : obj.keySet()) {
                Object value = convert(valueType, obj.get(key));
                Object mapKey = convert(keyType, key);
                if (value != null && mapKey != null) {
                    map.put(mapKey, value);
                }
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw) && json instanceof JSONArray) {
            Collection coll = (Collection) newContainer(raw, ArrayList.class, HashSet.class);
            JSONArray arr = (JSONArray) json;
            Type itemType = typeArgument(type, 0);
            for (int i = 0; i < arr.length(); i++) {
                coll.add(convert(itemType, arr.get(i)));
            }
            return coll;
        }
        if (raw.isArray() && json instanceof JSONArray) {
            JSONArray arr = (JSONArray) json;
            Object array = Array.newInstance(raw.getComponentType(), arr.length());
            for (int i = 0; i < arr.length(); i++) {
                Object item = convert(raw.getComponentType(), arr.get(i));
                if (item != null || !raw.getComponentType().isPrimitive()) {
                    Array.set(array, i, item);
                }
            }
            return array;
        }
        if (json instanceof JSONObject && !raw.getModule().isNamed()) {
            // A class with a table form (read back by its Hashtable constructor) or an event by fields.
            for (Constructor<?> constructor : raw.getDeclaredConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 1 && params[0].isAssignableFrom(Hashtable.class)) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(toJava(json));
                }
            }
            return fromJSON(raw, (JSONObject) json);
        }
        LOGGER.log(Level.FINE, "HDW --> no way to read a {0} from {1}", new Object[]{raw.getName(), text});
        return null;
    }

    /**
     * A new map or collection for a field of type raw: plain (Hashtable, ArrayList) when it fits,
     * else other (ConcurrentHashMap, HashSet) for an interface it fits (ConcurrentMap, Set), else
     * the declared class itself.
     */
    private static Object newContainer(Class<?> raw, Class<?> plain, Class<?> other) throws Exception {
        if (raw.isAssignableFrom(plain)) {
            return plain.getDeclaredConstructor().newInstance();
        }
        if (raw.isInterface() && raw.isAssignableFrom(other)) {
            return other.getDeclaredConstructor().newInstance();
        }
        return raw.getDeclaredConstructor().newInstance();
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }
}
