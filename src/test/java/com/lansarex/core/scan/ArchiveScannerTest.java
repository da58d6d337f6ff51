/*
 * Runs ArchiveScanner over archives written by Archives. The cases are every supported format
 * unpacked recursively with entry times kept, encrypted zips with and without a password provider,
 * and a RAR password handed to an external unrar program. Further cases cover path-escaping
 * entries, broken archives, filter-driven skips, cancellation and removal of stale temp folders. A
 * shared scanner logs into a list the tests inspect. The static useBundledUnrar flag is turned off
 * before each test and back on after, so RAR files are read without the external program unless a
 * test opts in. Outcomes are checked through the scanner's status and open-result maps, keyed by
 * absolute normalized paths.
 */
package com.lansarex.core.scan;

import static com.lansarex.core.scan.Archives.ENTRY_MILLIS;
import static com.lansarex.core.scan.Archives.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveScannerTest {

    @TempDir Path dir;
    private final List<String> log = new ArrayList<>();
    /**
     * No filter is given, and every log line lands in log so tests can assert on the wording.
     */
    private final ArchiveScanner scanner = new ArchiveScanner(null, log::add);

    @BeforeEach
    void useJunrar() {
        // The flag is static, so restore must reset it or later tests in the same run would
        // inherit the change.
        ArchiveScanner.useBundledUnrar = false;
    }

    @AfterEach
    void restore() {
        ArchiveScanner.useBundledUnrar = true;
    }

    /** The found files by name, with their text. */
    static Map<String, String> contents(List<Path> files) throws Exception {
        // Keyed by file name alone and sorted; two found files with the same name would collapse
        // into one entry.
        Map<String, String> out = new TreeMap<>();
        for (Path file : files) out.put(file.getFileName().toString(), Files.readString(file));
        return out;
    }

    private static Path absolute(Path file) {
        // Matches the form of the keys in the scanner's status and open-result maps, so lookups by
        // paths made here find their entries.
        return file.toAbsolutePath().normalize();
    }

    @Test
    void unpacksEveryFormatRecursivelyKeepingEntryTimes() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Path zip = Archives.zip(src.resolve("photos.zip"), null, "trip/a.jpg", bytes("zip"));
        Archives.zip(dir.resolve("inner.zip"), null, "b.jpg", bytes("nested zip"));
        // zip4j adds to the existing photos.zip, so it ends up holding both trip/a.jpg and a
        // nested inner.zip.
        Archives.zip(zip, null, "inner.zip", Files.readAllBytes(dir.resolve("inner.zip")));
        Path sevenZ = Archives.sevenZ(src.resolve("pics.7z"), "c.jpg", bytes("7z"));
        Path rar = Archives.rar(src.resolve("pics.rar"), "d.jpg", bytes("rar"));
        try (OutputStream out = new XZCompressorOutputStream(Files.newOutputStream(src.resolve("pics.tar.xz")))) {
            Archives.tar(out, "e.jpg", bytes("tar.xz"));
        }
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(src.resolve("x.jpg.gz")))) {
            out.write(bytes("gz"));
        }
        // The brotli file is a packaged resource; its packed text is the one expected for y.jpg
        // below.
        Archives.resource("y.jpg.br", src);
        Files.writeString(src.resolve("plain.txt"), "plain");

        ArchiveScanner.ScanResult result = scanner.scan(List.of(src));
        Map<String, String> found = contents(result.files());
        // Only file names are compared, so trip/a.jpg shows as a.jpg, and the compressor suffix is
        // dropped, so x.jpg.gz gives x.jpg.
        assertEquals(Map.of("a.jpg", "zip", "b.jpg", "nested zip", "c.jpg", "7z", "d.jpg", "rar",
                "e.jpg", "tar.xz", "x.jpg", "gz", "y.jpg", "brotli packed photo\n", "plain.txt", "plain"), found);
        for (Path file : result.files()) {
            // The gzip and brotli single files and the plain file carry no ENTRY_MILLIS time, so
            // only files taken from archive entries are checked.
            if (!file.getFileName().toString().matches("[x-y].jpg|plain.txt")) {
                // Dividing by 2000 compares at two-second granularity, the resolution of the DOS
                // times in zip and RAR entries; the 10 seconds of ENTRY_TIME are stored as 5
                // units.
                assertEquals(ENTRY_MILLIS / 2000, Files.getLastModifiedTime(file).toMillis() / 2000, file.toString());
            }
        }

        // Only the outer zip appears among unpacked folders, not the inner.zip nested in it.
        assertEquals(List.of(absolute(zip)), List.copyOf(scanner.getUnpackedDirs().keySet()));
        ArchiveScanner.ExtractStatus rarStatus = scanner.getStatuses().get(absolute(rar));
        assertEquals(ArchiveScanner.StatusKind.NOT_ZIP, rarStatus.status());
        assertTrue(Files.isRegularFile(rarStatus.content().resolve("d.jpg")));
        assertEquals(ArchiveScanner.StatusKind.NOT_ZIP, scanner.getStatuses().get(absolute(sevenZ)).status());
        // There are five statuses but seven open results, one of which belongs to the nested
        // inner.zip.
        assertEquals(5, scanner.getStatuses().size());
        List<ArchiveScanner.OpenResult> nested = scanner.getOpenResults().entrySet().stream()
                .filter(e -> e.getKey().getFileName().toString().equals("inner.zip")).map(Map.Entry::getValue).toList();
        // The nested zip opened completely, with one entry found and one expected; its content
        // folder is not known in advance, so it is taken from the result itself.
        assertEquals(List.of(new ArchiveScanner.OpenResult(ArchiveScanner.OpenState.OPENED,
                nested.get(0).content(), true, 1, 1, false)), nested);
        assertEquals(7, scanner.getOpenResults().size());
        assertEquals("", scanner.getSummary());

        result.deleteTempDir();
        assertFalse(Files.exists(result.tempDir()));
    }

    @Test
    void encryptedZipAsksForPasswordUntilRightOrGivenUp() throws Exception {
        Path zip = Archives.zip(dir.resolve("secret.zip"), "right".toCharArray(), "s.jpg", bytes("secret"));
        List<String> asked = new ArrayList<>();
        // The provider receives the archive and a retry flag. The first answer is wrong, so it is
        // asked again with retry true, and the second answer opens the zip.
        scanner.setPasswordProvider((archive, retry) -> {
            asked.add(archive.getFileName() + ":" + retry);
            return (asked.size() == 1 ? "wrong" : "right").toCharArray();
        });
        assertEquals(Map.of("s.jpg", "secret"), contents(scanner.scan(List.of(zip)).files()));
        assertEquals(List.of("secret.zip:false", "secret.zip:true"), asked);

        List<String> lockedLog = new ArrayList<>();
        // A scanner with no provider cannot open the encrypted zip. It reports it LOCKED with no
        // content folder and leaves no files in the temp tree.
        ArchiveScanner locked = new ArchiveScanner(null, lockedLog::add);
        ArchiveScanner.ScanResult result = locked.scan(List.of(zip));
        assertEquals(List.of(), result.files());
        assertEquals(new ArchiveScanner.ExtractStatus(ArchiveScanner.StatusKind.LOCKED, null),
                locked.getStatuses().get(absolute(zip)));
        assertEquals(ArchiveScanner.OpenState.LOCKED, locked.getOpenResults().get(absolute(zip)).state());
        try (Stream<Path> left = Files.walk(result.tempDir())) {
            assertEquals(0, left.filter(Files::isRegularFile).count());
        }
        assertTrue(lockedLog.contains("  secret.zip is encrypted and no password was given; skipped"), lockedLog.toString());

        ArchiveScanner givingUp = new ArchiveScanner(null, lockedLog::add)
                .setPasswordProvider((archive, retry) -> retry ? null : "wrong".toCharArray());
        givingUp.scan(List.of(zip));
        assertEquals(ArchiveScanner.StatusKind.LOCKED, givingUp.getStatuses().get(absolute(zip)).status());
        assertTrue(lockedLog.contains("  Wrong password for secret.zip; skipped"), lockedLog.toString());
    }

    @Test
    void rarPasswordReachesUnrarOnStandardInputNotInItsArguments() throws Exception {
        // A stand-in for unrar: takes -pPASSWORD, or reads the password for a bare -p from standard input.
        Path unrar = Files.writeString(dir.resolve("unrar"), String.join("\n", "#!/bin/sh",
                "echo \"$@\" >> \"$0.args\"; pw=",
                "for a; do case \"$a\" in -p-) ;; -p) read -r pw ;; -p*) pw=${a#-p} ;; esac; last=$a; done",
                "[ \"$pw\" = right ] || { echo 'wrong password'; exit 11; }",
                "case \"$1\" in x) echo rar > \"${last}d.jpg\" ;; lt) echo 'Type: File' ;; esac", ""));
        // The script must be executable for the scanner to run it as a process.
        unrar.toFile().setExecutable(true);
        // cachedUnrar is private and static, so it is set by reflection to the script; the finally
        // block clears it so no later test runs this script.
        Field cached = ArchiveScanner.class.getDeclaredField("cachedUnrar");
        cached.setAccessible(true);
        cached.set(null, unrar);
        // Opts in to the external program for this test; the shared restore sets the same value
        // afterwards.
        ArchiveScanner.useBundledUnrar = true;
        try {
            Path rar = Files.writeString(dir.resolve("secret.rar"), "rar");
            scanner.setPasswordProvider((archive, retry) -> "right".toCharArray());
            assertEquals(Map.of("d.jpg", "rar\n"), contents(scanner.scan(List.of(rar)).files()));
            assertTrue(scanner.getOpenResults().get(absolute(rar)).complete());
            // The script appends each call's arguments as one line to unrar.args beside itself.
            String args = Files.readString(dir.resolve("unrar.args"));
            // The newline anchors the match at the start of a later logged call: an lt call given
            // a bare -p. The script accepts only the right password, and it never appears in the
            // arguments, so the successful unpacking shows it was read from standard input.
            assertTrue(args.contains("\nlt -p "), args);
            assertFalse(args.contains("right"), args);
        } finally {
            cached.set(null, null);
        }
    }

    @Test
    void escapingEntriesAreDroppedAndBrokenArchivesKept() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        try (OutputStream out = Files.newOutputStream(src.resolve("evil.tar"))) {
            // The entry name climbs out of its folder, and the scanner must not write it outside
            // its temp tree.
            Archives.tar(out, "../evil.jpg", bytes("evil"));
        }
        Path broken = Files.writeString(src.resolve("broken.zip"), "not a zip at all");

        ArchiveScanner.ScanResult result = scanner.scan(List.of(src));
        // The broken zip cannot be opened, so it is kept as a plain file, and the tar yields
        // nothing, so the result holds only broken.zip.
        assertEquals(List.of(broken), result.files());
        assertFalse(Files.exists(result.tempDir().resolve("evil.jpg")));
        ArchiveScanner.OpenResult evil = scanner.getOpenResults().get(absolute(src.resolve("evil.tar")));
        // The escaping entry is counted but not written, so the tar is not complete: one entry
        // seen, zero expected.
        assertFalse(evil.complete());
        assertEquals(1, evil.entries());
        assertEquals(0, evil.expected());

        assertEquals(new ArchiveScanner.ExtractStatus(ArchiveScanner.StatusKind.FAILED, null),
                scanner.getStatuses().get(absolute(broken)));
        // A failed open has no content folder and uses -1 for both counts.
        assertEquals(new ArchiveScanner.OpenResult(ArchiveScanner.OpenState.FAILED, null, false, -1, -1, false),
                scanner.getOpenResults().get(absolute(broken)));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("  Could not unpack broken.zip: ")), log.toString());
    }

    @Test
    void skipsAreCountedSummarizedAndLeaveAloneFilesPassThrough() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Path kept = Archives.zip(src.resolve("keep.zip"), null, "k.jpg", bytes("k"));
        Files.writeString(src.resolve("bad1.txt"), "x");
        Files.writeString(src.resolve("bad2.txt"), "x");
        // A .Trash-1000 folder is skipped whole, so gone.jpg inside it is not among the results.
        Files.createDirectories(src.resolve(".Trash-1000")).resolve("gone.jpg").toFile().createNewFile();
        // Throwing from the filter counts a file as unreadable and skipped. Returning true, here
        // for zips, passes the file through as is, so keep.zip is listed rather than unpacked.
        ArchiveScanner skipping = new ArchiveScanner(file -> {
            if (file.getFileName().toString().startsWith("bad")) throw new IllegalStateException("unreadable");
            return file.getFileName().toString().endsWith(".zip");
        }, log::add);

        assertEquals(List.of(kept), skipping.scan(List.of(src)).files());
        assertEquals(2, skipping.getSkippedFileCount());
        assertEquals(List.of(absolute(src.resolve(".Trash-1000"))), skipping.getSkippedDirs());
        assertEquals("2 files could not be read and were skipped", skipping.getSummary());
        assertEquals("Skipped file (IllegalStateException): " + src.resolve("bad1.txt"), log.get(0));
        // Nothing was unpacked on this second scan, so no temp folder was made and tempDir is
        // null.
        assertNull(skipping.scan(List.of(src)).tempDir());
    }

    @Test
    void cancelStopsTheScanAndListenerHearsEachFile() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        for (String name : List.of("1.jpg", "2.jpg", "3.jpg")) Files.writeString(src.resolve(name), name);
        List<Path> heard = new ArrayList<>();
        scanner.setFileListener(heard::add);
        ArchiveScanner.ScanResult all = scanner.scan(List.of(src));
        assertEquals(3, all.files().size());
        assertEquals(3, heard.size());
        assertFalse(scanner.isStopped());

        // heard already holds 3 from the first scan, so the check turns true once the listener has
        // heard two more files.
        scanner.setCancelCheck(() -> heard.size() >= 5);
        ArchiveScanner.ScanResult stopped = scanner.scan(List.of(src));
        assertTrue(scanner.isStopped());
        // A stopped scan returns no files, even though files were heard before the check stopped
        // it.
        assertEquals(List.of(), stopped.files());
    }

    @Test
    void cleanupStaleTempRemovesOnlyOldScanFolders() throws Exception {
        String tmp = System.getProperty("java.io.tmpdir");
        // Pointing java.io.tmpdir at the test folder keeps the cleanup away from real temp
        // folders, and the finally block restores it.
        System.setProperty("java.io.tmpdir", dir.toString());
        try {
            Path old = Files.createDirectories(dir.resolve("attic-scan-old/inner"));
            // The age is set on the parent after inner exists, since creating inner would refresh
            // the parent's time. Twenty-five hours (25 × 3,600,000 ms) makes it old enough to be
            // removed, while the just-made fresh folder is not.
            Files.setLastModifiedTime(old.getParent(), FileTime.fromMillis(System.currentTimeMillis() - 25L * 3600_000));
            Path fresh = Files.createDirectories(dir.resolve("attic-scan-fresh"));
            Path other = Files.createDirectories(dir.resolve("other"));
            // This folder is as old as possible but lacks the attic-scan- prefix, so it survives:
            // age alone does not select a folder.
            Files.setLastModifiedTime(other, FileTime.fromMillis(0));
            ArchiveScanner.cleanupStaleTemp();
            assertFalse(Files.exists(old.getParent()));
            assertTrue(Files.exists(fresh));
            assertTrue(Files.exists(other));
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }
}
