package com.lansarex.core.cleanup;

import com.lansarex.core.i18n.Messages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One of the checked-up files together with its meaning:
 * plain message key + optional arguments joined by {@link #ARG_SEPARATOR},
 * and an optional size/date snapshot.
 */
public record CleanupItem(
        Path path,
        String messageKey,
        String messageArgs,
        long size,
        long modified,
        boolean hasSnapshot) {
    public static final String ARG_SEPARATOR = "\u0000";

    /** Convenience constructor without arguments (no snapshot). */
    public CleanupItem(Path path, String messageKey) {
        this(path, messageKey, null, -1, -1, false);
    }

    /** Convenience constructor with message arguments (no snapshot). */
    public CleanupItem(Path path, String messageKey, String messageArgs) {
        this(path, messageKey, messageArgs, -1, -1, false);
    }

    /** Message text in the own language. */
    public String describe() {
        if (messageArgs == null) {
            return Messages.get(messageKey);
        }
        return Messages.get(messageKey, (Object[]) messageArgs.split(ARG_SEPARATOR, -1));
    }

    /** Snapshot as {@link FileInfo#size()}/{@link FileInfo#modified()}. */
    public FileInfo toFileInfo() {
        return new FileInfo(path, size, modified, null, null, 0);
    }

    /** Message keys of the archive findings that get a size/date snapshot. */
    public static final Set<String> DAMAGED_ARCHIVE_KEYS = Set.of(
            "free.keep.archiveDamaged");

    /**
     * Attaches a size/date snapshot to the archive findings that have none yet.
     * Files that cannot be read (or any other read error) pass through
     * without a snapshot.
     */
    public static List<CleanupItem> withSnapshots(List<CleanupItem> items) {
        List<CleanupItem> out = new ArrayList<>(items.size());
        for (CleanupItem item : items) {
            long[] snapshot = null;
            if (!item.hasSnapshot() && DAMAGED_ARCHIVE_KEYS.contains(item.messageKey())) {
                snapshot = readSnapshot(item.path());
            }
            out.add(snapshot == null ? item : new CleanupItem(item.path(), item.messageKey(),
                    item.messageArgs(), snapshot[0], snapshot[1], true));
        }
        return out;
    }

    private static long[] readSnapshot(Path file) {
        try {
            return new long[] {Files.size(file), Files.getLastModifiedTime(file).toMillis()};
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
