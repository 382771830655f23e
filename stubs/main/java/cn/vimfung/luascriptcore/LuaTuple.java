// Stand-in for LuaScriptCore's LuaTuple (cn.vimfung.luascriptcore). LuaScriptCore's Android native
// library cannot load on the JVM; this stand-in keeps only what the app calls. Lua runs through LuaJ.
package cn.vimfung.luascriptcore;

import java.util.ArrayList;
import java.util.List;

/**
 * Several values returned to Lua at once. A value may be a LuaValue, a String, a number, a Boolean,
 * a Map or a List; null is Lua's nil.
 */
public class LuaTuple {
    private final List<Object> values = new ArrayList<>();

    public void addReturnValue(Object value) {
        values.add(value);
    }

    List<Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
