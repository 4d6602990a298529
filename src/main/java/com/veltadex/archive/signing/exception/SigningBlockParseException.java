/*
 * Thrown on malformed signing data or ZIP records; it shares the ApkSignatureException base with
 * the not-found case.
 */
package com.veltadex.archive.signing.exception;

import com.veltadex.channel.apk.exception.ApkSignatureException;

/**
 * The APK signing block, or the ZIP records around it, are malformed.
 */
public class SigningBlockParseException extends ApkSignatureException {

    public SigningBlockParseException(String message) {
        super(message);
    }
}
