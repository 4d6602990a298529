/*
 * Splits the id-value pairs section of an APK signing block into entries without copying. parse
 * walks a little-endian view of the given buffer, and each entry's value is a slice that shares
 * the caller's bytes. The caller's buffer position is left where it was, and the returned list
 * cannot be modified.
 */
package com.veltadex.archive.signing.block;

import com.veltadex.archive.signing.exception.SigningBlockParseException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The id-value pairs of an APK Signing Block. Each pair is a uint64 length (covering the id and the
 * value), a uint32 id and the value bytes.
 */
public final class SigningBlock {

    public static final class Entry {
        public final int id;
        /** The value bytes, from position 0 to limit. */
        public final ByteBuffer value;

        Entry(int id, ByteBuffer value) {
            this.id = id;
            this.value = value;
        }
    }

    private final List<Entry> entries;

    private SigningBlock(List<Entry> entries) {
        this.entries = entries;
    }

    public static SigningBlock parse(ByteBuffer pairs) throws SigningBlockParseException {
        final ByteBuffer buffer = pairs.slice().order(ByteOrder.LITTLE_ENDIAN);
        final List<Entry> entries = new ArrayList<>();
        // Empty input gives an empty list, and repeated ids are all kept in file order.
        while (buffer.hasRemaining()) {
            if (buffer.remaining() < 8) {
                throw new SigningBlockParseException("truncated pair length at " + buffer.position());
            }
            final long length = buffer.getLong();
            // length counts the 4-byte id plus the value, so anything below 4 is malformed, and it
            // must fit in what follows the length field; that bound also keeps the int cast below
            // in range. E.g. a length of 12 holds the id and an 8-byte value, and the whole pair
            // takes 20 bytes.
            if (length < 4 || length > buffer.remaining()) {
                throw new SigningBlockParseException("pair length out of range: " + length);
            }
            final int id = buffer.getInt();
            final int valueSize = (int) (length - 4);
            final ByteBuffer value = buffer.slice();
            value.limit(valueSize);
            buffer.position(buffer.position() + valueSize);
            // A fresh slice is big-endian, which is why the value's order is set here.
            entries.add(new Entry(id, value.order(ByteOrder.LITTLE_ENDIAN)));
        }
        return new SigningBlock(Collections.unmodifiableList(entries));
    }

    public List<Entry> entries() {
        return entries;
    }
}
