/*
 * Finds why a folder cannot serve as a destination, returning a WriteFailure, or null when writing
 * works. Both checks first run precheck for causes visible without writing, then create and delete
 * a temporary probe file. A failed probe's exception goes to classifyFailure, which picks a
 * FailureKind from the nearest existing ancestor, the free space and the platform. checkWritable
 * creates the folder itself, while checkWritableAncestor only probes an ancestor that already
 * exists.
 */
package com.lansarex.core.cleanup;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Diagnoses why a folder cannot be used as a destination — a write test plus
 * the known causes (too-long path/name, a drive that no longer exists, protected
 * folders, full disks) — and turns each into a structured reason.
 */
public final class FolderWriteCheck {

    /** Usable space below which a folder counts as "full" (1 MB). */
    private static final long MIN_FREE_BYTES = 1024L * 1024;

    /** Longest allowed length of the whole path. */
    static final int MAX_PATH_LENGTH = 200;

    /** Longest allowed name of a single path component. */
    static final int MAX_NAME_LENGTH = 120;

    private FolderWriteCheck() {
    }

    /** Why a folder cannot be used as a destination. */
    public enum FailureKind { PROTECTED, NOT_A_FOLDER, READ_ONLY, NO_DRIVE, NO_PERMISSION, FULL, TOO_LONG, OTHER }

    /** A structured failure — {@code kind} groups similar failures. */
    public record WriteFailure(FailureKind kind, Path path, String message) {}

    /**
     * A reason the folder cannot be used, or null if writing there works.
     *
     * @param folder the destination ITSELF, created if needed and write-tested
     */
    public static WriteFailure checkWritable(Path folder) {
        // Made absolute first so the length limits and the root check measure the full path, e.g.
        // a relative name resolved against the working directory.
        folder = folder.toAbsolutePath();
        // Diagnose well-known problems before the actual write test.
        WriteFailure precheck = precheck(folder);
        if (precheck != null) {
            return precheck;
        }
        try {
            // Missing folders are created and stay even if the probe then fails; only the probe
            // file is removed.
            Files.createDirectories(folder);
            Path probe = Files.createTempFile(folder, ".attic-write-test", ".tmp");
            Files.delete(probe);
            return null;
        } catch (Exception e) {
            // The ancestor is looked up after creation may have partly succeeded, so it reflects
            // the folders that now exist.
            return classifyFailure(folder, nearestExisting(folder), e);
        }
    }

    /**
     * Like {@link #checkWritable} but without written state: writes a probe only into
     * the nearest EXISTING ancestor folder instead of creating {@code folder}.
     */
    public static WriteFailure checkWritableAncestor(Path folder) {
        folder = folder.toAbsolutePath();
        WriteFailure precheck = precheck(folder);
        if (precheck != null) {
            return precheck;
        }
        Path ancestor = nearestExisting(folder);
        // With no existing ancestor, not even the root, there is nothing to probe and the folder
        // counts as writable.
        if (ancestor == null) {
            return null; // nothing along the path exists to test against
        }
        try {
            Files.delete(Files.createTempFile(ancestor, ".attic-write-test", ".tmp"));
            return null;
        } catch (Exception e) {
            return classifyFailure(folder, ancestor, e);
        }
    }

    /**
     * Returns the failure text, or null when writable; this goes through checkWritable and so may
     * create the folder.
     */
    public static String checkWritableMessage(Path folder) {
        WriteFailure failure = checkWritable(folder);
        return failure == null ? null : failure.message();
    }

    public static String checkAncestorMessage(Path folder) {
        WriteFailure failure = checkWritableAncestor(folder);
        return failure == null ? null : failure.message();
    }

    /**
     * True if {@code folder} cannot be written (write-tested without leaving state).
     */
    public static boolean isNotWritable(Path folder) {
        // Uses the ancestor variant so that asking creates no folders.
        return checkWritableAncestor(folder) != null;
    }

    /**
     * Causes that can ALREADY be seen WITHOUT testing by writing.
     */
    private static WriteFailure precheck(Path folder) {
        int longestName = 0;
        // Iterating a Path yields its name elements without the root, so a 121-character folder
        // name fails even in a short path.
        for (Path component : folder) {
            longestName = Math.max(longestName, component.toString().length());
        }
        if (folder.toString().length() > MAX_PATH_LENGTH || longestName > MAX_NAME_LENGTH) {
            return new WriteFailure(FailureKind.TOO_LONG, folder,
                    "path too long: " + folder.toString().length() + " characters, longest name " + longestName);
        }
        Path root = folder.getRoot();
        // A root that does not exist, such as an unmounted drive letter on Windows, is reported
        // against the root rather than the folder.
        if (root != null && !Files.exists(root)) {
            return new WriteFailure(FailureKind.NO_DRIVE, root, "no such drive: " + root);
        }
        Path ancestor = nearestExisting(folder);
        // existing FILE in the way: detectable right here instead of via an opaque exception
        if (ancestor != null && !Files.isDirectory(ancestor)) {
            return new WriteFailure(FailureKind.NOT_A_FOLDER, ancestor, "not a folder: " + ancestor);
        }
        // A read-only store is reported before any write is attempted, with the folder as path and
        // the store's text in the message.
        if (ancestor != null) {
            try {
                FileStore store = Files.getFileStore(ancestor);
                if (store.isReadOnly()) {
                    return new WriteFailure(FailureKind.READ_ONLY, folder, "read-only drive: " + store);
                }
            } catch (IOException | RuntimeException ignored) {
                // unclear — let the write test decide
            }
        }
        return null;
    }

    /**
     * Walks up through parents until one exists; returns the folder itself if it exists, and null
     * when no ancestor, root included, exists.
     */
    private static Path nearestExisting(Path folder) {
        Path existing = folder;
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        return existing;
    }

    /**
     * Turns the exception of a failed write into a structured {@link WriteFailure}.
     */
    static WriteFailure classifyFailure(Path folder, Path ancestor, Exception e) {
        String detail = e.toString();
        // Checks run in a fixed order and the first match wins: on Windows an access-denied error
        // inside Documents becomes PROTECTED, not NO_PERMISSION, and a full disk wins over both.
        if (e instanceof FileAlreadyExistsException || e instanceof NotDirectoryException) {
            // The path leads through an EXISTING FILE: the offending component
            // is the ancestor if it is not a folder, else the folder itself.
            Path blocked = ancestor != null && !Files.isDirectory(ancestor) ? ancestor : folder;
            return new WriteFailure(FailureKind.NOT_A_FOLDER, blocked, detail);
        }
        // Covers other exceptions raised while a file sits where a folder is expected along the
        // path.
        if (ancestor != null && !Files.isDirectory(ancestor)) {
            return new WriteFailure(FailureKind.NOT_A_FOLDER, ancestor, detail);
        }
        if (isDiskFull(ancestor, e)) {
            return new WriteFailure(FailureKind.FULL, folder, detail);
        }
        if (isWindows() && (inProtectedFolder(folder)
                || (e instanceof NoSuchFileException
                        && ancestor != null && Files.isDirectory(ancestor)))) {
            // on Windows, a protected folder or a missing entry beneath an
            // existing folder is taken as write protection
            return new WriteFailure(FailureKind.PROTECTED, folder, detail);
        }
        if (e instanceof AccessDeniedException) {
            return new WriteFailure(FailureKind.NO_PERMISSION, folder, detail);
        }
        return new WriteFailure(FailureKind.OTHER, folder, detail);
    }

    /**
     * True if the message hints at a full disk, or else if the usable space
     * of the ancestor's drive is below {@link #MIN_FREE_BYTES}.
     */
    private static boolean isDiskFull(Path ancestor, Exception e) {
        // String.valueOf turns a null message into the text null, so the message can be matched in
        // lower case without a null check.
        String message = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        if (message.contains("not enough space")
                || message.contains("no space left")
                || message.contains("disk full")) {
            return true;
        }
        try {
            // Free-space fallback: any failure on a drive with less than 1 MB usable, e.g. 500 KB,
            // counts as FULL whatever the exception was; a failing store query gives false.
            return ancestor != null && Files.getFileStore(ancestor).getUsableSpace() < MIN_FREE_BYTES;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isWindows() {
        // Matches "win" anywhere in os.name, ignoring case; a missing property reads as empty and
        // gives false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * True if {@code folder} lies in one of the user's known folders (Documents,
     * Pictures, ...), directly in the home folder or in a OneDrive folder there.
     */
    static boolean inProtectedFolder(Path folder) {
        // Known folders are matched by name under the home folder and under each home child whose
        // name has the prefix checked below.
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath();
        List<String> names = List.of("Documents", "Pictures", "Desktop", "Music", "Videos", "Favorites");
        // Normalized so that segments such as .. cannot make a path look inside or outside a known
        // folder by its text alone.
        Path target = folder.toAbsolutePath().normalize();
        for (String name : names) {
            if (isUnder(target, home.resolve(name))) {
                return true;
            }
        }
        // the same folders below ~\OneDrive*\
        try (var children = Files.list(home)) {
            for (Path oneDrive : children.filter(p -> p.getFileName().toString().startsWith("OneDrive")).toList()) {
                for (String name : names) {
                    if (isUnder(target, oneDrive.resolve(name))) {
                        return true;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // without a readable home folder nothing can apply
        }
        return false;
    }

    /**
     * Compares lower-case text, so differences in case are ignored; the appended separator keeps
     * Documents2 from matching Documents, while the folder itself matches by equality.
     */
    private static boolean isUnder(Path target, Path ancestor) {
        String t = target.toString().toLowerCase(Locale.ROOT);
        String a = ancestor.normalize().toString().toLowerCase(Locale.ROOT);
        return t.equals(a) || t.startsWith(a.endsWith(File.separator) ? a : a + File.separator);
    }
}
