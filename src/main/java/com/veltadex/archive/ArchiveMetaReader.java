package com.veltadex.archive;

import com.veltadex.archive.signing.block.SigningBlock;
import com.veltadex.archive.signing.exception.SigningBlockNotFoundException;
import com.veltadex.archive.signing.exception.SigningBlockParseException;
import com.veltadex.archive.signing.io.ApkSections;
import com.veltadex.archive.signing.io.ApkSectionsReader;
import com.veltadex.archive.signing.io.SigningBlockReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * APK 文件元数据读取工具类。
 * 用于读取 APK 中 META-INF/ 目录下的条目名称以及签名块中的字符串内容。
 */
public class ArchiveMetaReader {

    /**
     * 在指定的 APK 文件中查找 META-INF/ 目录下名称包含指定字符串的条目，
     * 并返回条目名称（不含 META-INF/ 前缀）。
     *
     * @param file   APK 文件
     * @param namePart 条目名称中要包含的字符串
     * @return 条目名称（不含 "META-INF/" 前缀），未找到时返回 null
     * @throws IOException 文件读取异常
     */
    public static String findMetaEntryName(File file, String namePart) throws IOException {
        // Starts as null so the finally block skips close() when the ZipFile constructor itself
        // throws.
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                final ZipEntry entry = e.nextElement();
                final String entryName = entry.getName();
                // Only entries under META-INF/ are checked, and the first match in archive order
                // wins.
                if (!entryName.startsWith("META-INF/")) {
                    continue;
                }
                // namePart is a substring match, so it can hit anywhere in the entry name.
                if (entryName.contains(namePart)) {
                    // 9 is the length of "META-INF/", e.g. "META-INF/abc.txt" gives "abc.txt".
                    return entryName.substring(9);
                }
            }
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    // A close failure is only logged, so it never replaces the method's return
                    // value or its exception.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取 APK 文件签名块中 ID 为 1913227034（0x7209871A）的条目，并将其内容转换为字符串返回。
     * 找不到签名块时打印异常并返回 null。
     *
     * @param file APK 文件
     * @return 匹配条目的字符串内容，未找到时返回 null
     * @throws IOException                文件读取异常
     * @throws SigningBlockParseException 签名块数据解析异常
     */
    public static String readSigningBlockString(File file) throws IOException, SigningBlockParseException {
        RandomAccessFile apkFile = null;
        try {
            apkFile = new RandomAccessFile(file, "r");
            final ApkSections sections = ApkSectionsReader.read(apkFile);
            // Only the first entry with this ID is returned; any later ones are ignored.
            for (SigningBlock.Entry record : SigningBlock.parse(
                    SigningBlockReader.read(sections, SigningBlockReader.locate(sections))).entries()) {
                int id = record.id;
                if (id != 1913227034) {
                    continue;
                }

                final byte[] bytes = new byte[record.value.limit()];
                record.value.get(bytes);
                // Decodes with the platform default charset.
                return new String(bytes);
            }
            return null;
        } catch (SigningBlockNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (apkFile != null) {
                try {
                    apkFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
