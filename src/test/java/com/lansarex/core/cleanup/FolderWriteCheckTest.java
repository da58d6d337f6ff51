/*
 * Checks FolderWriteCheck against real folders: checkWritable creates a missing folder and returns
 * null on success, the ancestor checks test a path without creating anything, a regular file
 * inside the path or an over-long name or path is reported before any write, and classifyFailure
 * sorts I/O exceptions into failure kinds.
 */
package com.lansarex.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansarex.core.cleanup.FolderWriteCheck.FailureKind;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderWriteCheckTest {

    /**
     * JUnit gives each test a fresh empty folder here, so no test sees folders created by another.
     */
    @TempDir Path dir;

    @Test
    void missingFolderIsCreatedAndWritable() {
        // Two levels are missing; checkWritable must create both and then report success as null.
        Path folder = dir.resolve("a/b");
        assertNull(FolderWriteCheck.checkWritable(folder));
        assertTrue(Files.isDirectory(folder));
        assertNull(FolderWriteCheck.checkWritableMessage(folder));
    }

    @Test
    void ancestorCheckCreatesNothing() {
        // The same kind of missing two-level path, but the ancestor checks must leave it
        // uncreated, which the last assertion proves.
        Path folder = dir.resolve("x/y");
        assertNull(FolderWriteCheck.checkWritableAncestor(folder));
        assertNull(FolderWriteCheck.checkAncestorMessage(folder));
        assertFalse(FolderWriteCheck.isNotWritable(folder));
        assertFalse(Files.exists(dir.resolve("x")));
    }

    @Test
    void fileInThePathIsNotAFolder() throws IOException {
        Path file = Files.writeString(dir.resolve("file"), "x");
        FolderWriteCheck.WriteFailure failure = FolderWriteCheck.checkWritable(file.resolve("sub"));
        // The failure names the blocking regular file itself, not the requested child, and its
        // message is "not a folder: " followed by that file.
        assertEquals(new FolderWriteCheck.WriteFailure(FailureKind.NOT_A_FOLDER, file, "not a folder: " + file), failure);
        // Even two missing levels below the file, the ancestor check walks up to the same file and
        // gives the same message.
        assertEquals("not a folder: " + file, FolderWriteCheck.checkAncestorMessage(file.resolve("sub/deeper")));
        assertTrue(FolderWriteCheck.isNotWritable(file));
    }

    @Test
    void tooLongPathOrNameIsRejectedBeforeWriting() {
        // A single 121-character name must be refused as TOO_LONG, and nothing may be created for
        // it.
        Path longName = dir.resolve("n".repeat(121));
        assertEquals(FailureKind.TOO_LONG, FolderWriteCheck.checkWritable(longName).kind());
        assertFalse(Files.exists(longName));
        Path longPath = dir;
        while (longPath.toString().length() <= 200) longPath = longPath.resolve("p".repeat(50));
        assertEquals(FailureKind.TOO_LONG, FolderWriteCheck.checkWritableAncestor(longPath).kind());
    }

    @Test
    void classifyFailureOrder() {
        // The four cases show the order classifyFailure follows: an AccessDeniedException whose
        // reason mentions no space left counts as FULL rather than NO_PERMISSION,
        // FileAlreadyExistsException becomes NOT_A_FOLDER with the exception's toString as its
        // message, and any other IOException becomes OTHER.
        Path folder = dir.resolve("f");
        assertEquals(FailureKind.FULL, FolderWriteCheck.classifyFailure(folder, dir,
                new AccessDeniedException(folder.toString(), null, "No space left on device")).kind());
        assertEquals(FailureKind.NO_PERMISSION,
                FolderWriteCheck.classifyFailure(folder, dir, new AccessDeniedException(folder.toString())).kind());
        assertEquals(new FolderWriteCheck.WriteFailure(FailureKind.NOT_A_FOLDER, folder, "java.nio.file.FileAlreadyExistsException: f"),
                FolderWriteCheck.classifyFailure(folder, dir, new FileAlreadyExistsException("f")));
        assertEquals(FailureKind.OTHER, FolderWriteCheck.classifyFailure(folder, dir, new IOException("odd")).kind());
    }
}
