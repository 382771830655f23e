/*
 * Declares an internal class implementing ILogger, with no members of its own.
 */
package com.draretra.lib.lua.log

internal class DefaultLogger : ILogger
