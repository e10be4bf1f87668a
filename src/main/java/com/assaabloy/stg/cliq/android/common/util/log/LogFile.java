/*
 * Stores log text in a fixed-size file that overwrites its oldest bytes once full, and can export
 * it as a readable file. The constructor opens the file and resets it to an empty log if its
 * stored length or index is inconsistent. writeLog writes at the index and persists the new index.
 * createShareableFile copies a metadata header, then the text in oldest-to-newest order, into a
 * file under the cache directory; getSharedUri turns that file into a content URI.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.content.Context;
import android.net.Uri;
import androidx.core.content.FileProvider;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.MetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Validate;

/**
 * Ring buffer log file: the first 4 bytes hold the current write index,
 * the rest holds log text that wraps around once maxFileLength is reached.
 */
class LogFile {
    static final Charset CHARSET = StandardCharsets.UTF_8;

    private final RandomAccessFile file;
    private final String logName;
    private final int maxFileLength;
    private int index;

    LogFile(String logName) throws IOException {
        // The default buffer is 200 KiB, including the 4-byte index header. getName keeps only the
        // final name component of logName.
        this(logName, new File(ContextProvider.getFilesDir(), FilenameUtils.getName(logName + ".log.bin")), 200 * 1024);
    }

    LogFile(String logName, File file, int maxFileLength) throws IOException {
        Validate.notBlank(logName);
        Validate.notNull(file);

        this.logName = logName;
        this.maxFileLength = maxFileLength;

        this.file = new RandomAccessFile(file, "rw");
        // For example, a leftover file under 4 bytes or larger than maxFileLength is cut back to
        // just the header, with index 4.
        if (isLogFileInvalid(maxFileLength)) {
           clearLogFile();
        }
    }

    private static File getSharedFolder() {
        File sharedFolder = new File(ContextProvider.getCacheDir(), "shared");
        if (!sharedFolder.exists() && !sharedFolder.mkdir()) {
            throw new LoggerException("Unable to create shared folder for passing log file to e-mail app.");
        }
        return sharedFolder;
    }

    void writeLog(String log) throws IOException {
        Validate.notNull(log);

        write(log.getBytes(CHARSET));
    }

    Uri getSharedUri(Context context) {
        File shareableFile = createShareableFile();
        return FileProvider.getUriForFile(context, "com.assaabloy.stg.cliq.go.android.fileprovider", shareableFile);
    }

    private boolean isLogFileInvalid(int maxFileLength) throws IOException {
        boolean invalid = false;
        long currentFileLength = file.length();
        if (currentFileLength < 4 || currentFileLength > maxFileLength) {
            invalid = true;
        } else {
            readIndex();
            // A file shorter than maxFileLength has not wrapped yet, so its index must point at
            // its end. In every case the index must be in [4, maxFileLength).
            if ((currentFileLength < maxFileLength && index != currentFileLength)
                    || index < 4 || index >= maxFileLength) {
                invalid = true;
            }
        }
        return invalid;
    }

    private void clearLogFile() throws IOException {
        // setLength(4) drops all log text but keeps room for the index, which is then written as
        // 4, the first data byte.
        file.setLength(4);
        index = 4;
        writeIndex();
    }

    private void write(byte[] bytesToWrite) throws IOException {
        int byteOffset = 0;
        int byteCount = bytesToWrite.length;
        while (byteCount > 0) {
            file.seek(index);
            // Worked wrap: with maxFileLength 10 and index 8, writing 5 bytes puts 2 at offsets
            // 8-9 and resets index to 4. The remaining 3 go to offsets 4-6, ending with index 7.
            if (index + byteCount > maxFileLength) {
                int currentByteCount = maxFileLength - index;
                file.write(bytesToWrite, byteOffset, currentByteCount);
                index = 4;
                byteOffset += currentByteCount;
                byteCount -= currentByteCount;
            } else {
                file.write(bytesToWrite, byteOffset, byteCount);
                index += byteCount;
                // Reaching the end exactly also wraps, which keeps index below maxFileLength, as
                // isLogFileInvalid requires on the next open.
                if (index == maxFileLength)
                    index = 4;
                byteCount = 0;
            }
        }
        // The index is persisted once per call, after all chunks are written.
        writeIndex();
    }

    File createShareableFile() {
        final File sharedFolder = getSharedFolder();
        final File shareableFile = new File(sharedFolder, FilenameUtils.getName(logName + ".log"));
        try {
            try (final FileOutputStream fileOutputStream = new FileOutputStream(shareableFile)) {
                writeMetaData(fileOutputStream);

                writeLogs(fileOutputStream);
            }
        } catch (IOException e) {
            throw new LoggerException("Unable to create shareable log file.", e);
        }
        return shareableFile;
    }

    private static void writeMetaData(FileOutputStream fileOutputStream) throws IOException {
        byte[] bytes = String.format("%s%n", MetaData.getAllInfo()).getBytes(CHARSET);
        fileOutputStream.write(bytes);
    }

    // Writes the oldest entries (after the index) first, then the newest (before the index).
    private void writeLogs(FileOutputStream fileOutputStream) throws IOException {
        // For example, with file length 10 and index 7 after a wrap, bytes 7-9 are the oldest and
        // bytes 4-6 the newest. Before any wrap, index equals the file length, so only the
        // before-index part is copied.
        int lengthBeforeIndex = index - 4;
        int lengthAfterIndex = (int) (file.length() - index);
        // One buffer, sized for the larger part, is reused for both reads.
        byte[] buffer = new byte[Math.max(lengthBeforeIndex, lengthAfterIndex)];
        if (lengthAfterIndex > 0) {
            file.seek(index);
            file.read(buffer, 0, lengthAfterIndex);
            fileOutputStream.write(buffer, 0, lengthAfterIndex);
        }
        if (lengthBeforeIndex > 0) {
            file.seek(4);
            file.read(buffer, 0, lengthBeforeIndex);
            fileOutputStream.write(buffer, 0, lengthBeforeIndex);
        }
    }

    private void readIndex() throws IOException {
        file.seek(0);
        // readInt reads 4 bytes big-endian, matching writeInt in writeIndex.
        index = file.readInt();
    }

    private void writeIndex() throws IOException {
        file.seek(0);
        file.writeInt(index);
    }
}
