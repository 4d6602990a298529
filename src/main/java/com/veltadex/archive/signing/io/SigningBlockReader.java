/*
 * Finds and reads an APK signing block in two steps. locate checks the 24-byte footer just before
 * the central directory and the matching leading size. read then loads the whole block and returns
 * only its pairs section, which is what SigningBlock.parse takes. read assumes its offset is the
 * one locate returned, and both methods seek the file pointer shared through ApkSections.
 */
package com.veltadex.archive.signing.io;

import com.veltadex.archive.signing.exception.SigningBlockNotFoundException;
import com.veltadex.archive.signing.exception.SigningBlockParseException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the APK Signing Block, which sits right before the central directory:
 * <pre>
 * uint64 size (excluding this field)
 * id-value pairs
 * uint64 size (same value)
 * "APK Sig Block 42" (16 bytes)
 * </pre>
 */
public final class SigningBlockReader {
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"
    private static final int FOOTER_SIZE = 24;

    private SigningBlockReader() {
    }

    /**
     * Returns the file offset where the signing block starts (at its leading size field).
     */
    public static long locate(ApkSections sections) throws IOException, SigningBlockNotFoundException,
            SigningBlockParseException {
        final long cdOffset = sections.centralDirectoryOffset;
        if (cdOffset < FOOTER_SIZE) {
            throw new SigningBlockNotFoundException("no room for a signing block before the central directory");
        }
        final ByteBuffer footer = ByteBuffer.allocate(FOOTER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        sections.file.seek(cdOffset - FOOTER_SIZE);
        sections.file.readFully(footer.array());
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
            throw new SigningBlockNotFoundException("no APK signing block before the central directory");
        }
        final long sizeInFooter = footer.getLong(0);
        // The size covers the pairs plus the 24-byte footer, so it cannot be below 24. The upper
        // bound keeps the whole block, which is the size plus 8, within an int for read.
        if (sizeInFooter < FOOTER_SIZE || sizeInFooter > Integer.MAX_VALUE - 8) {
            throw new SigningBlockParseException("signing block size out of range: " + sizeInFooter);
        }
        // E.g. a central directory at 4096 with a size of 1000 puts the block at 4096 minus 1008,
        // offset 3088.
        final long blockOffset = cdOffset - (sizeInFooter + 8);
        if (blockOffset < 0) {
            throw new SigningBlockParseException("signing block starts before the file: " + blockOffset);
        }
        final ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        sections.file.seek(blockOffset);
        sections.file.readFully(header.array());
        final long sizeInHeader = header.getLong(0);
        if (sizeInHeader != sizeInFooter) {
            throw new SigningBlockParseException("signing block sizes differ: " + sizeInHeader + " vs " + sizeInFooter);
        }
        return blockOffset;
    }

    /**
     * Returns the id-value pairs section of the block at the given offset, little-endian, positioned
     * at its start.
     */
    public static ByteBuffer read(ApkSections sections, long blockOffset) throws IOException {
        final int totalSize = (int) (sections.centralDirectoryOffset - blockOffset);
        final byte[] block = new byte[totalSize];
        sections.file.seek(blockOffset);
        sections.file.readFully(block);
        // Skip the leading size; drop the trailing size and magic.
        final ByteBuffer pairs = ByteBuffer.wrap(block, 8, totalSize - 8 - FOOTER_SIZE).slice();
        return pairs.order(ByteOrder.LITTLE_ENDIAN);
    }
}
