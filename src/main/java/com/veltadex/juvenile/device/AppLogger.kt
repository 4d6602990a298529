/*
 * Wraps android.util.Log so that each method logs only when a level, fixed when the object loads,
 * is above that method's threshold. Each method takes either a tag or an object whose simple class
 * name becomes the tag.
 */
package com.veltadex.juvenile.device

import android.util.Log

object AppLogger {
    // Logging is only enabled when the version name marks a dev build
    private var logLevel = if ("1.4.4".contains("dev")) Log.INFO else 0

    val instance: AppLogger
        get() = this


    fun debug(obj: Any, msg: String) {
        // Log.DEBUG is 3, so debug output needs a level of 4 (Log.INFO) or more.
        if (logLevel > Log.DEBUG) {
            Log.d(obj.javaClass.simpleName, msg)
        }
    }

    fun debug(tag: String, msg: String) {
        if (logLevel > Log.DEBUG) {
            Log.d(tag, msg)
        }
    }
    fun error(obj: Any, msg: String) {
        // Log.VERBOSE is 2, so errors log at level 3 or more.
        if (logLevel > Log.VERBOSE) {
            Log.e(obj.javaClass.simpleName, msg)
        }
    }

    fun error(tag: String, msg: String) {
        if (logLevel > Log.VERBOSE) {
            Log.e(tag, msg)
        }
    }

    fun error(obj: Any, msg: String, tr: Throwable) {
        if (logLevel > Log.VERBOSE) {
            Log.e(obj.javaClass.simpleName, msg, tr)
        }
    }

    fun error(tag: String, msg: String, tr: Throwable) {
        if (logLevel > Log.VERBOSE) {
            Log.e(tag, msg, tr)
        }
    }

    fun info(obj: Any, msg: String) {
        // info and warn log at level 2 or more. At level 0, no method logs anything.
        if (logLevel > 1) {
            Log.i(obj.javaClass.simpleName, msg)
        }
    }

    fun info(tag: String, msg: String) {
        if (logLevel > 1) {
            Log.i(tag, msg)
        }
    }

    fun warn(obj: Any, msg: String) {
        if (logLevel > 1) {
            Log.w(obj.javaClass.simpleName, msg)
        }
    }

    fun warn(tag: String, msg: String) {
        if (logLevel > 1) {
            Log.w(tag, msg)
        }
    }
}
