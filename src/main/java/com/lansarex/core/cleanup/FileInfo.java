/*
 * Immutable record of one file's size, modification time, hash, source hint and packed size.
 */
package com.lansarex.core.cleanup;

import java.nio.file.Path;

/** File information for the preview. */
public record FileInfo(Path path, long size, long modified, String sha256, Path sourceHint,
                       long packedSize) {
    /**
     * Without a packed size, it equals size, e.g. 500 gives 500.
     */
    public FileInfo(Path path, long size, long modified, String sha256, Path sourceHint) {
        this(path, size, modified, sha256, sourceHint, size);
    }
}
