/*
 * Checks how the app picks the channel it sends in the Client-Channel header. archive writes a
 * small zip, optionally with a META-INF entry and an APK signing block carrying the channel, and
 * channelSent installs it as the app's sourceDir, reruns ApiConfig.init and reads the header on a
 * config fetch. The expected order is: the signing block first, then the META-INF entry, and QDDEV
 * when neither gives a channel. @After puts the real sourceDir back and reinitialises the config,
 * so later tests use the installed APK again.
 */
package com.veltadex.juvenile.device;

import android.app.Application;

import com.veltadex.juvenile.Wire;
import com.veltadex.juvenile.data.ConfigRepository;
import com.veltadex.juvenile.ui.config.ApiConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;

/** The channel read from the installed archive goes out in the Client-Channel header. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String installed = app.getApplicationInfo().sourceDir;

    @After
    public void restore() {
        // Without this reset, later tests would read their channel from the last temporary
        // archive.
        app.getApplicationInfo().sourceDir = installed;
        ApiConfig.Companion.init(app);
    }

    /** A small zip, optionally with an APK signing block (id 0x7209871A = channel) before its central directory. */
    private File archive(String name, String blockChannel, boolean blockBroken, String metaInfEntry) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
            if (metaInfEntry != null) {
                out.putNextEntry(new ZipEntry("META-INF/" + metaInfEntry));
                out.closeEntry();
            }
        }
        byte[] bytes = zip.toByteArray();
        if (blockChannel != null) {
            // ZipOutputStream writes no archive comment here, so the end-of-central-directory
            // record is the last 22 bytes.
            int eocd = bytes.length - 22;
            // Offset 16 in that record holds the central directory's start offset, which is where
            // the block must be inserted.
            int cdOffset = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
            byte[] value = blockChannel.getBytes(StandardCharsets.UTF_8);
            // The layout is the block size, the pair length, the 4-byte id, the value, the size
            // again and the 16-byte magic. A 16-byte channel gives a capacity of 60.
            ByteBuffer block = ByteBuffer.allocate(8 + 8 + 4 + value.length + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
            // The size field excludes itself: for a capacity of 60 it is 52, and the pair length
            // is 4 + 16 = 20.
            long size = block.capacity() - 8;
            block.putLong(size).putLong(4 + value.length).putInt(0x7209871A).put(value)
                    .putLong(blockBroken ? size + 1 : size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            // Writes the entries, then the block, then the central directory and the end record,
            // so the block sits just before the directory.
            apk.write(bytes, 0, cdOffset);
            apk.write(block.array());
            apk.write(bytes, cdOffset, bytes.length - cdOffset);
            bytes = apk.toByteArray();
            // The end record moved by the block's length, so its offset field is rewritten to
            // point at the central directory's new start.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(eocd + block.capacity() + 16, cdOffset + block.capacity());
        }
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Installs the archive as the app's APK, applies the config as the app's start does, and returns the header sent. */
    private String channelSent(File apk) {
        app.getApplicationInfo().sourceDir = apk.getPath();
        ApiConfig.Companion.init(app);
        Wire.install();
        ConfigRepository.INSTANCE.fetchConfig().blockingAwait();
        // Reads the header from the most recent request, which is the config fetch just made.
        return Wire.requests.get(Wire.requests.size() - 1).header("Client-Channel");
    }

    @Test
    public void signingBlockChannelGoesOutInTheHeader() throws IOException {
        // When both are present, the signing block's channel wins over the META-INF entry.
        assertEquals("gkchannel_xiaomi", channelSent(archive("v2.apk", "gkchannel_xiaomi", false, "gkchannel_huawei")));
    }

    @Test
    public void metaInfEntryWithoutOrWithBrokenBlockElseQddev() throws IOException {
        assertEquals("gkchannel_huawei", channelSent(archive("v1.apk", null, false, "gkchannel_huawei")));
        // A broken block is ignored, and the META-INF entry name is used instead.
        assertEquals("gkchannel_oppo", channelSent(archive("broken.apk", "gkchannel_xiaomi", true, "gkchannel_oppo")));
        // With neither a block nor a META-INF entry, the header falls back to QDDEV.
        assertEquals("QDDEV", channelSent(archive("none.apk", null, false, null)));
    }
}
