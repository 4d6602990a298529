/*
 * Thrown when no signing block precedes the central directory. As an ApkSignatureException, one
 * catch covers it together with parse failures.
 */
package com.veltadex.archive.signing.exception;

import com.veltadex.channel.apk.exception.ApkSignatureException;

/**
 * The APK has no signing block before its central directory (e.g. a v1-only signed archive).
 */
public class SigningBlockNotFoundException extends ApkSignatureException {

    public SigningBlockNotFoundException(String message) {
        super(message);
    }
}
