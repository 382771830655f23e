// Stand-in for LuaScriptCore's exception callback (cn.vimfung.luascriptcore). LuaScriptCore's Android native
// library cannot load on the JVM; this stand-in keeps only what the app calls. Lua runs through LuaJ.
package cn.vimfung.luascriptcore;

/** Receives the message of a Lua error raised while a script or a Lua function ran. */
public interface LuaExceptionHandler {
    void onException(String message);
}
