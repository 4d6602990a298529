/*
 * Locates the ZIP end of central directory record by reading at most the last 22 plus 65535 bytes
 * into one little-endian buffer and scanning backwards for the record signature. A candidate
 * counts only when its comment length ends exactly at the end of the file. Its central directory
 * size and offset are then read as unsigned 32-bit values and checked not to run past the record.
 */
package com.veltadex.archive.signing.io;

import com.veltadex.archive.signing.exception.SigningBlockParseException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Finds the ZIP end of central directory record (searching back over a possible comment) and reads
 * the central directory's offset and size from it.
 */
public final class ApkSectionsReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final int MAX_COMMENT_SIZE = 0xffff;

    private ApkSectionsReader() {
    }

    public static ApkSections read(RandomAccessFile file) throws IOException, SigningBlockParseException {
        final long fileSize = file.length();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new SigningBlockParseException("file too small for a ZIP archive: " + fileSize);
        }
        // E.g. a 100-byte file is read whole and the scan first tries position 78; a comment-free
        // record there gives an end-record offset of 78.
        final int tailSize = (int) Math.min(fileSize, EOCD_MIN_SIZE + MAX_COMMENT_SIZE);
        final ByteBuffer tail = ByteBuffer.allocate(tailSize).order(ByteOrder.LITTLE_ENDIAN);
        file.seek(fileSize - tailSize);
        file.readFully(tail.array());

        for (int pos = tailSize - EOCD_MIN_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) != EOCD_SIGNATURE) {
                continue;
            }
            // The comment length must reach exactly to the end of the file.
            final int commentLength = tail.getShort(pos + 20) & 0xffff;
            if (pos + EOCD_MIN_SIZE + commentLength != tailSize) {
                continue;
            }
            final long cdSize = tail.getInt(pos + 12) & 0xffffffffL;
            final long cdOffset = tail.getInt(pos + 16) & 0xffffffffL;
            final long eocdOffset = fileSize - tailSize + pos;
            // Both values are masked to unsigned longs, so this sum cannot overflow.
            if (cdOffset + cdSize > eocdOffset) {
                throw new SigningBlockParseException("central directory overlaps its end record");
            }
            return new ApkSections(file, cdOffset, cdSize, eocdOffset);
        }
        throw new SigningBlockParseException("no ZIP end of central directory record");
    }
}
