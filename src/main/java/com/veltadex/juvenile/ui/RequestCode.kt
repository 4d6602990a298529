/*
 * Enumerates request kinds with integer codes of ordinal plus one, so REQUEST_LOGIN is 1 and
 * REQUEST_CROP is 4.
 */
package com.veltadex.juvenile.ui

enum class RequestCode {

    REQUEST_LOGIN, REQUEST_LOGOUT, REQUEST_SELECT, REQUEST_CROP;

    fun getCode(): Int {
        return ordinal + 1
    }
}
