/*
 * Holds the open file together with the central directory and end-record positions that
 * ApkSectionsReader finds and SigningBlockReader reads from. Every offset is an absolute byte
 * position in that file, and all readers share its seek pointer.
 */
package com.veltadex.archive.signing.io;

import java.io.RandomAccessFile;

/**
 * Where the ZIP central directory and its end record lie in an APK file.
 */
public final class ApkSections {
    public final RandomAccessFile file;
    public final long centralDirectoryOffset;
    public final long centralDirectorySize;
    public final long endOfCentralDirectoryOffset;

    public ApkSections(RandomAccessFile file, long centralDirectoryOffset, long centralDirectorySize,
                       long endOfCentralDirectoryOffset) {
        this.file = file;
        this.centralDirectoryOffset = centralDirectoryOffset;
        this.centralDirectorySize = centralDirectorySize;
        this.endOfCentralDirectoryOffset = endOfCentralDirectoryOffset;
    }
}
