/*
 * Forwards an event from Lua to the LuaDataReportListener supplied at construction. The string
 * form of the first argument is the event type. A second argument is passed on as a HashMap only
 * when its type is Map; otherwise the listener gets null data. Nothing is returned to the script,
 * and exceptions, including any thrown by the listener, are logged and swallowed.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.utils.Logger

class LuaDataReport(private val reportListener: LuaDataReportListener) : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Logger.d("LuaReport", "arguments : $arguments")
        arguments?.apply {


            try {
                if (arguments.isNotEmpty()) {

                    val luaValue = arguments[0]

                    val eventType = luaValue.toString()
                    Logger.d("LuaBridge-", "LuaDataReport  luaValue.valueType() = $eventType")


                    if (arguments.size < 2) {
                        reportListener.onReport(eventType, null)
                    } else {
                        val data = arguments[1]

                        if (data.valueType() == LuaValueType.Map) {
                            reportListener.onReport(eventType, data.toHashMap())
                        } else {
                            reportListener.onReport(eventType, null)
                        }

                    }
                }
            } catch (e: Exception) {
                Logger.e("LuaBridge-", e)
            }


        }

        return null
    }
}
