/*
 * Common checked base for the signing-block not-found and parse exceptions, carrying only a
 * message.
 */
package com.veltadex.channel.apk.exception;

/**
 * Raised when the APK signing block that carries the channel cannot be found or read.
 */
public class ApkSignatureException extends Exception {

    public ApkSignatureException(String message) {
        super(message);
    }
}
