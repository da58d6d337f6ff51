/*
 * Covers ArchiveExpander and SourceScanner on a folder rebuilt before each test, holding a zip
 * with a nested path, a gzip-compressed tar and a plain text file. The expander tests check
 * unpacking with a listener, the password retry flow, filter-driven skips with their summary text,
 * and removal of stale scan folders. The SourceScanner test checks that resolving the folder
 * unpacks both archives, logs the unpacking and can remove its temp root. Contents are compared by
 * file name through ArchiveScannerTest.contents.
 */
package com.lansarex.core.scan;

import static com.lansarex.core.scan.Archives.bytes;
import static com.lansarex.core.scan.ArchiveScannerTest.contents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ArchiveExpander and SourceScanner, the older versions of ArchiveScanner. */
class OlderScannersTest {

    @TempDir Path dir;
    private Path src;

    @BeforeEach
    void folderWithZipAndTarGz() throws Exception {
        src = Files.createDirectories(dir.resolve("src"));
        Archives.zip(src.resolve("a.zip"), null, "in/a.jpg", bytes("zip"));
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(src.resolve("b.tar.gz")))) {
            Archives.tar(out, "b.jpg", bytes("tar.gz"));
        }
        Files.writeString(src.resolve("c.txt"), "plain");
    }

    @Test
    void archiveExpanderUnpacksAndCleansUp() throws Exception {
        List<Path> heard = new ArrayList<>();
        // Both constructor arguments are null, and the listener collects every path the expander
        // reports.
        ArchiveExpander expander = new ArchiveExpander(null, null).setListener(heard::add);
        ArchiveExpander.ScanResult result = expander.scan(List.of(src));
        assertEquals(Map.of("a.jpg", "zip", "b.jpg", "tar.gz", "c.txt", "plain"), contents(result.files()));
        assertEquals(5, heard.size());
        // Nothing was skipped, so the description is empty.
        assertEquals("", expander.describeSkipped());
        result.cleanup();
        assertFalse(Files.exists(result.tempDir()));
    }

    @Test
    void archiveExpanderAsksForPasswordsAndDescribesSkips() throws Exception {
        Path zip = Archives.zip(src.resolve("secret.zip"), "right".toCharArray(), "s.jpg", bytes("secret"));
        List<Boolean> retries = new ArrayList<>();
        // The first call passes retry false and gets a wrong password; the second, with retry
        // true, gets the one that opens the zip.
        ArchiveExpander expander = new ArchiveExpander(null, null).setPasswordProvider((archive, retry) -> {
            retries.add(retry);
            return (retries.size() == 1 ? "wrong" : "right").toCharArray();
        });
        assertEquals(Map.of("s.jpg", "secret"), contents(expander.scan(List.of(zip)).files()));
        assertEquals(List.of(false, true), retries);

        List<String> log = new ArrayList<>();
        // This filter throws for c.txt, which counts as one unreadable file, and returns false for
        // the rest; with no provider the encrypted zip is skipped.
        ArchiveExpander locked = new ArchiveExpander(file -> {
            if (file.getFileName().toString().equals("c.txt")) throw new IllegalStateException("unreadable");
            return false;
        }, log::add);
        assertFalse(contents(locked.scan(List.of(src)).files()).containsKey("s.jpg"));
        assertTrue(log.contains("  secret.zip is encrypted and no password was given; skipped"), log.toString());
        // The summary uses the singular for a count of one.
        assertEquals("1 file could not be read and was skipped", locked.describeSkipped());
    }

    @Test
    void archiveExpanderCleanupTempDirsRemovesOnlyOldScanFolders() throws Exception {
        String tmp = System.getProperty("java.io.tmpdir");
        // Redirected so the cleanup only sees the test folder; the finally block restores the real
        // value.
        System.setProperty("java.io.tmpdir", dir.toString());
        try {
            Path old = Files.createDirectories(dir.resolve("attic-scan-old"));
            // Twenty-five hours back puts the folder past the age that cleanupTempDirs removes,
            // while fresh keeps its new time and survives.
            Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 25L * 3600_000));
            Path fresh = Files.createDirectories(dir.resolve("attic-scan-fresh"));
            ArchiveExpander.cleanupTempDirs();
            assertFalse(Files.exists(old));
            assertTrue(Files.exists(fresh));
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }

    @Test
    void sourceScannerResolvesArchivesAndCleansUp() throws Exception {
        List<String> log = new ArrayList<>();
        // resolve unpacks the archives into a temp root and returns the found files with it,
        // logging an Unpacking line that names a.zip.
        SourceScanner.Scan scan = new SourceScanner(null, log::add).resolve(List.of(src));
        assertEquals(Map.of("a.jpg", "zip", "b.jpg", "tar.gz", "c.txt", "plain"), contents(scan.files()));
        assertTrue(log.contains("Unpacking a.zip"), log.toString());
        scan.cleanup();
        assertFalse(Files.exists(scan.tempRoot()));
    }
}
