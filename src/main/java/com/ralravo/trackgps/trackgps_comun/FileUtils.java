/*
 * Reads a file from an offset in pieces of at most maxChunkSize bytes. Each piece goes to a
 * ChunkProcessor with its inclusive start and end positions and the file length, and reading stops
 * at the first piece that is rejected.
 */
package com.ralravo.trackgps.trackgps_comun;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileUtils {
    
    /**
     * Divide el fichero en chunks del tamaño especificado.
     */

    public static boolean procesarFileInChunks(final File file, final long offset,
            final int maxChunkSize, final ChunkProcessor chunkProcessor) {
        // The same buffer is reused for every read, so a full chunk handed to the processor is
        // overwritten by the next read and must not be kept.
        final byte[] bytes = new byte[maxChunkSize];
        InputStream is = null;
        boolean result = false;
        try {
            int bytesRead = 0;

            if (file == null || !file.exists() || !file.isFile()) {
                throw new IllegalArgumentException(
                        "File is null or does not exist or is a directory");
            }

            if (chunkProcessor == null) {
                throw new NullPointerException("Chunk processor is null");
            }

            is = new BufferedInputStream(new FileInputStream(file));

            final long fileLength = file.length();

            // An offset at or beyond the end counts as done: true is returned without calling the
            // processor.
            if (offset >= fileLength) {
                System.out
                        .println(">>>> FileUtils.procesarFileInChunks() - File won't be processed. Offset is >= than the file's length.");
                return true;
            }

            // A negative offset skips nothing here and is treated as position 0 below.
            long remaining = offset;

            while (remaining > 0) {
                remaining -= is.skip(remaining);
            }

            long startPos = offset >= 0 ? offset : 0;

            // Se lee hasta que se haya llegado al final del fichero
            while ((bytesRead = is.read(bytes)) != -1) {
                if (bytesRead > 0) {
                    // A short read is copied into an array of exactly bytesRead bytes; with a
                    // 100-byte buffer and a 250-byte file, the chunks cover 0-99, 100-199 and
                    // 200-249.
                    final byte[] chunkBytes =
                            bytesRead == bytes.length ? bytes : Arrays.copyOfRange(bytes, 0, bytesRead);
                    final long endPos = startPos + bytesRead - 1;

                    try {
                        result = chunkProcessor.processChunk(startPos, endPos, fileLength, chunkBytes);
                    } catch (Exception e) {
                        System.err.println(">>>> FileUtils.procesarFileInChunks() - Error processing chunk: "+ e);
                        result = false;
                    }

                    // A rejected or throwing chunk ends the loop with result false, and later
                    // chunks are not sent.
                    if (!result) {
                        // El procesamiento del chunk no ha terminado OK .
                        break;
                    }
                    startPos += bytesRead;
                }
            }

        } catch (final Exception e) {
            System.err.println(">>>> FileUtils.procesarFileInChunks() - EXCEPCION "+ e.getMessage());
            // Validation failures and I/O errors are not thrown to the caller; they also end as
            // false.
            result = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final IOException e) {
            }
        }
        return result;
    }
}
