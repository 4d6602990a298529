package com.veltadex.juvenile.device

import java.io.File

object FileSizeCalculator {

    /**
     * Recursive sum of file lengths. A path that is neither a file nor a directory, such as a
     * missing one, or a directory that cannot be listed, counts 0.
     */
    fun calculateSize(file: File): Long {
        var size = 0L

        if (file.isDirectory) {

            file.listFiles()?.forEach { child -> size += calculateSize(child) }

        } else if (file.isFile) {

            size += file.length()
        }

        return size
    }
}
