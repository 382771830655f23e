// Stand-in for LuaScriptCore's LuaValueType (cn.vimfung.luascriptcore). LuaScriptCore's Android native
// library cannot load on the JVM; this stand-in keeps only what the app calls. Lua runs through LuaJ.
package cn.vimfung.luascriptcore;

/**
 * The kind of a {@link LuaValue}. Every Lua table reaches Java as a Map; Array is only a list handed
 * from Java to Lua.
 */
public enum LuaValueType {
    Nil(0),
    Number(1),
    Boolean(2),
    String(3),
    Array(4),
    Map(5),
    Function(6),
    Tuple(7);

    private final int code;

    LuaValueType(int code) {
        this.code = code;
    }

    public int value() {
        return code;
    }
}
