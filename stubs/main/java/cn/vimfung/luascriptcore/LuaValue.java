// Stand-in for LuaScriptCore's LuaValue (cn.vimfung.luascriptcore). LuaScriptCore's Android native
// library cannot load on the JVM; this stand-in keeps only what the app calls. Lua runs through LuaJ.
package cn.vimfung.luascriptcore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.Varargs;

/**
 * A value passed between Java and Lua. Lua numbers reach Java as Double, Lua strings as String and
 * Lua tables as HashMap (string keys; a nested table holding only 1..n keys becomes a List).
 */
public class LuaValue {
    private final LuaValueType type;
    private final Object value;

    private LuaValue(LuaValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** Lua's nil. */
    public LuaValue() {
        this(LuaValueType.Nil, null);
    }

    public LuaValue(String value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.String, value);
    }

    public LuaValue(Number value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Number, value == null ? null : value.doubleValue());
    }

    public LuaValue(Boolean value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Boolean, value);
    }

    public LuaValue(Map<?, ?> value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Map, value);
    }

    public LuaValue(List<?> value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Array, value);
    }

    public LuaValue(LuaTuple value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Tuple, value);
    }

    public LuaValueType valueType() {
        return type;
    }

    /** Numbers without a fraction print without one, as Lua prints them; nil prints "nil". */
    @Override
    public String toString() {
        switch (type) {
            case Nil:
                return "nil";
            case Number:
                return numberText((Double) value);
            case Function:
                return "function";
            default:
                return String.valueOf(value);
        }
    }

    /** The table as a map; null for anything that is not a table. */
    public Map<String, Object> toMap() {
        return toHashMap();
    }

    public HashMap<String, Object> toHashMap() {
        if (type == LuaValueType.Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), e.getValue());
            }
            return map;
        }
        if (type == LuaValueType.Array) {
            HashMap<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i + 1), list.get(i));
            }
            return map;
        }
        return null;
    }

    /** A number without its fraction, a numeric string's value, else 0. */
    public long toInteger() {
        if (type == LuaValueType.Number) {
            return ((Double) value).longValue();
        }
        if (type == LuaValueType.String) {
            try {
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private static String numberText(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    // ------------------------------------------------------------ LuaJ side

    /** One Lua value as seen from Java. */
    static LuaValue fromLua(org.luaj.vm2.LuaValue v) {
        if (v.isfunction()) {
            return new LuaValue(LuaValueType.Function, v);
        }
        Object o = toJava(v);
        if (o == null) return new LuaValue();
        if (o instanceof String) return new LuaValue((String) o);
        if (o instanceof Double) return new LuaValue((Double) o);
        if (o instanceof Boolean) return new LuaValue((Boolean) o);
        if (o instanceof Map) return new LuaValue((Map<?, ?>) o);
        return new LuaValue(LuaValueType.String, v.tojstring());
    }

    private static Object toJava(org.luaj.vm2.LuaValue v) {
        switch (v.type()) {
            case org.luaj.vm2.LuaValue.TNIL:
                return null;
            case org.luaj.vm2.LuaValue.TBOOLEAN:
                return v.toboolean();
            case org.luaj.vm2.LuaValue.TNUMBER:
                return v.todouble();
            case org.luaj.vm2.LuaValue.TSTRING:
                return v.tojstring();
            case org.luaj.vm2.LuaValue.TTABLE:
                return tableToMap((LuaTable) v);
            default:
                return v.tojstring();
        }
    }

    private static HashMap<String, Object> tableToMap(LuaTable t) {
        HashMap<String, Object> map = new HashMap<>();
        org.luaj.vm2.LuaValue k = org.luaj.vm2.LuaValue.NIL;
        while (true) {
            Varargs n = t.next(k);
            if ((k = n.arg1()).isnil()) break;
            map.put(k.tojstring(), nested(n.arg(2)));
        }
        return map;
    }

    private static Object nested(org.luaj.vm2.LuaValue v) {
        if (v.istable()) {
            LuaTable t = (LuaTable) v;
            int n = t.length();
            if (n > 0 && t.keyCount() == n) {
                List<Object> list = new ArrayList<>(n);
                for (int i = 1; i <= n; i++) list.add(nested(t.get(i)));
                return list;
            }
        }
        return toJava(v);
    }

    /** This value as a LuaJ value; a tuple gives its values as varargs. */
    Varargs toLuaVarargs() {
        if (type == LuaValueType.Tuple) {
            List<Object> values = ((LuaTuple) value).values();
            org.luaj.vm2.LuaValue[] vs = new org.luaj.vm2.LuaValue[values.size()];
            for (int i = 0; i < vs.length; i++) vs[i] = toLua(values.get(i));
            return org.luaj.vm2.LuaValue.varargsOf(vs);
        }
        return toLua(this);
    }

    static org.luaj.vm2.LuaValue toLua(Object o) {
        if (o == null) return org.luaj.vm2.LuaValue.NIL;
        if (o instanceof LuaValue) {
            LuaValue lv = (LuaValue) o;
            if (lv.type == LuaValueType.Function) return (org.luaj.vm2.LuaValue) lv.value;
            if (lv.type == LuaValueType.Tuple) return lv.toLuaVarargs().arg1();
            return toLua(lv.value);
        }
        if (o instanceof org.luaj.vm2.LuaValue) return (org.luaj.vm2.LuaValue) o;
        if (o instanceof String) return org.luaj.vm2.LuaValue.valueOf((String) o);
        if (o instanceof Number) return org.luaj.vm2.LuaValue.valueOf(((Number) o).doubleValue());
        if (o instanceof Boolean) return org.luaj.vm2.LuaValue.valueOf((Boolean) o);
        if (o instanceof byte[]) return org.luaj.vm2.LuaValue.valueOf((byte[]) o);
        if (o instanceof Map) {
            LuaTable t = new LuaTable();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getKey() != null) t.set(toLua(e.getKey()), toLua(e.getValue()));
            }
            return t;
        }
        if (o instanceof Collection || o instanceof Object[]) {
            Collection<?> c = o instanceof Object[] ? java.util.Arrays.asList((Object[]) o) : (Collection<?>) o;
            LuaTable t = new LuaTable();
            int i = 1;
            for (Object item : c) t.set(i++, toLua(item));
            return t;
        }
        return org.luaj.vm2.LuaValue.valueOf(o.toString());
    }
}
