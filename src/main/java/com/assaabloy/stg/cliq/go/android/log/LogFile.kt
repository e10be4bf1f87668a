/*
 * Keeps the latest log text in a fixed-size ring buffer on disk and can export it as an ordinary
 * file for sharing. The first four bytes hold an int index where the next write starts, and data
 * lives between DATA_POS and maxFileLength. The constructor opens the file and resets it if the
 * stored length and index do not agree; write then lays bytes at the index and wraps to DATA_POS
 * at the limit. createShareableFile copies a system description, followed by the buffer in
 * oldest-to-newest order, to the cache folder, and getSharedUri exposes that copy through
 * FileProvider.
 */
package com.assaabloy.stg.cliq.go.android.log

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import app.platform.AppContext
import app.platform.SystemInfo
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang3.Validate

open class LogFile
@JvmOverloads
@Throws(IOException::class)
constructor(
    private val logName: String,
    file: File = File(
        AppContext.getFilesDir(),
        FilenameUtils.getName(logName + EXTENSION_INTERNAL)),
    private val maxFileLength: Int = DEFAULT_MAX_FILE_LENGTH) {

    private val file: RandomAccessFile
    private var index: Int = 0

    init {
        Validate.notBlank(logName)
        this.file = RandomAccessFile(file, FILE_MODE)
        if (isLogFileInvalid(maxFileLength)) {
            clearLogFile()
        }
    }

    @Throws(IOException::class)
    private fun clearLogFile() {
        file.setLength(DATA_POS.toLong())
        index = DATA_POS
        writeIndex()
    }

    @Throws(IOException::class)
    private fun isLogFileInvalid(maxFileLength: Int): Boolean {
        val fileLength = file.length()
        // A file shorter than the index header, or longer than the limit, cannot be a buffer made
        // with this limit.
        if (fileLength < DATA_POS || fileLength > maxFileLength) {
            return true
        }
        readIndex()
        // Until the file has wrapped around, the index has to point at its end.
        return ((index.toLong() != fileLength && fileLength < maxFileLength)
                || index < DATA_POS || index >= maxFileLength)
    }

    @Throws(IOException::class)
    private fun readIndex() {
        file.seek(INDEX_POS.toLong())
        index = file.readInt()
    }

    @Throws(IOException::class)
    private fun write(bytesToWrite: ByteArray) {
        var offset = 0
        var bytesLeft = bytesToWrite.size
        // Example with a limit of 20: at index 18, writing 5 bytes puts 2 at the end, wraps to 4,
        // then puts 3 and leaves the index at 7.
        while (bytesLeft > 0) {
            file.seek(index.toLong())
            if (index + bytesLeft > maxFileLength) {
                val numberOfBytesToEnd = maxFileLength - index
                file.write(bytesToWrite, offset, numberOfBytesToEnd)
                index = DATA_POS
                offset += numberOfBytesToEnd
                bytesLeft -= numberOfBytesToEnd
            } else {
                file.write(bytesToWrite, offset, bytesLeft)
                index += bytesLeft
                // Landing exactly on the limit wraps at once, so the stored index always stays
                // below maxFileLength, as the validity check requires.
                if (index == maxFileLength) {
                    index = DATA_POS
                }
                bytesLeft = 0
            }
        }
        // The index is persisted after the data, once per write.
        writeIndex()
    }

    @Throws(IOException::class)
    private fun writeIndex() {
        file.seek(INDEX_POS.toLong())
        file.writeInt(index)
    }

    @Throws(IOException::class)
    private fun writeLogs(fileOutputStream: FileOutputStream) {
        // Before wrapping, the index equals the length, so only the start-to-index part is copied;
        // after wrapping, the part from the index to the end is the oldest text and goes first.
        val bytesFromIndexToEnd = file.length() - index
        val bytesFromStartToIndex = index - DATA_POS
        // One buffer sized for the larger part serves both reads.
        val bytes = ByteArray(Math.max(bytesFromIndexToEnd, bytesFromStartToIndex.toLong()).toInt())
        if (bytesFromIndexToEnd > 0) {
            file.seek(index.toLong())
            file.read(bytes, 0, bytesFromIndexToEnd.toInt())
            fileOutputStream.write(bytes, 0, bytesFromIndexToEnd.toInt())
        }
        if (bytesFromStartToIndex > 0) {
            file.seek(DATA_POS.toLong())
            file.read(bytes, 0, bytesFromStartToIndex)
            fileOutputStream.write(bytes, 0, bytesFromStartToIndex)
        }
    }

    @Throws(IOException::class)
    fun close() {
        file.close()
    }

    fun createShareableFile(): File {
        val externalFile = File(sharedFolder, FilenameUtils.getName(logName + EXTENSION_EXTERNAL))
        try {
            FileOutputStream(externalFile).use { fileOutputStream ->
                writeMetaData(fileOutputStream)
                writeLogs(fileOutputStream)
            }
        } catch (e: IOException) {
            throw LoggerException("Unable to create shareable log file.", e)
        }

        return externalFile
    }

    open fun getSharedUri(context: Context): Uri {
        val shareableFile = createShareableFile()
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, shareableFile)
    }

    @Throws(IOException::class)
    open fun writeLog(log: String) {
        val bytesToWrite = log.toByteArray(CHARSET)
        write(bytesToWrite)
    }

    companion object {

        const val EXTENSION_INTERNAL = ".log.bin"
        private const val DEFAULT_MAX_FILE_LENGTH = 200 * 1024
        private const val DATA_POS = Integer.BYTES
        private const val INDEX_POS = 0
        private const val FILE_PROVIDER_AUTHORITY = "com.assaabloy.stg.cliq.go.android.fileprovider"
        private const val EXTENSION_EXTERNAL = ".log"
        private const val FILE_MODE = "rw"

        @JvmField
        val CHARSET: Charset = StandardCharsets.UTF_8

        private val sharedFolder: File
            get() {
                val sharedFolder = File(AppContext.getCacheDir(), "shared")
                // The folder is created on first use under the cache dir; a failed mkdir while the
                // folder is still missing becomes a LoggerException.
                if (!sharedFolder.exists() && !sharedFolder.mkdir()) {
                    throw LoggerException("Unable to create shared folder for passing log file to e-mail app.")
                }
                return sharedFolder
            }

        @Throws(IOException::class)
        private fun writeMetaData(fileOutputStream: FileOutputStream) {
            val metaData = String.format("%s%n", SystemInfo.describe())
            fileOutputStream.write(metaData.toByteArray(CHARSET))
        }
    }
}
