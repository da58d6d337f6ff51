/*
 * Runs the command-line Main in-process and checks its printed output. It covers collect over a
 * folder holding media, a text file and a zip, run twice into the same archive; a licence signed
 * with a locally generated key being refused by license-verify; and the usage text. The run helper
 * is public and is also used by LicenseCliTest.
 */
package com.lansarex.core.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

    /** Runs the CLI and returns what it printed. */
    public static String run(String... args) throws Exception {
        // System.out is global, so the old stream is kept and restored in finally; an exception
        // from main would otherwise leave later output captured.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both sides make the captured bytes decode back to exactly what
        // was printed.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static byte[] randomBytes(int seed) {
        // A fixed seed gives repeatable content, and the length 1000 + seed keeps each seed's
        // bytes distinct: seed 1 gives 1001 bytes.
        byte[] data = new byte[1000 + seed];
        new Random(seed).nextBytes(data);
        return data;
    }

    @Test
    void collectGathersMediaFromFoldersAndArchivesOnce(@TempDir Path tmp) throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src"));
        byte[] photo = randomBytes(1);
        Files.write(src.resolve("beach.jpg"), photo);
        Files.write(src.resolve("IMG-20170526-WA0001.jpg"), randomBytes(2));
        Files.write(src.resolve("clip.mp4"), randomBytes(3));
        Files.writeString(src.resolve("notes.txt"), "not media");
        try (OutputStream file = Files.newOutputStream(src.resolve("pack.zip"));
             ZipOutputStream zip = new ZipOutputStream(file)) {
            // The zip entry holds the same bytes as beach.jpg, so it must count as a duplicate
            // within the first run.
            zip.putNextEntry(new ZipEntry("again/beach.jpg"));
            zip.write(photo);
            zip.closeEntry();
        }
        Path out = tmp.resolve("archive");

        String first = run("collect", out.toString(), src.toString());
        // Four media files are found (notes.txt is not media): beach.jpg, the dated jpg, clip.mp4
        // and the unpacked beach.jpg; three are new and one is the duplicate.
        assertTrue(first.contains("DONE: 4 matched, 3 added, 1 duplicates, 3 in archive, 0 error(s)"), first);
        // The file is filed under 2017/05 from the date in its name.
        assertTrue(Files.isRegularFile(out.resolve("2017/05/IMG-20170526-WA0001.jpg")));
        assertTrue(first.contains("Unpacking pack.zip"), first);

        String second = run("collect", out.toString(), src.toString());
        // On the second run every match is already in the archive, so the archive total stays 3 (3
        // already there + 0 added).
        assertTrue(second.contains("DONE: 4 matched, 0 added, 4 duplicates, 3 in archive, 0 error(s)"), second);
    }

    @Test
    void verifyRejectsLicenceNotSignedByVendorKey(@TempDir Path tmp) throws Exception {
        Path key = tmp.resolve("key.txt");
        run("license-keygen", key.toString());
        // The licence is signed with the key just generated, not the built-in vendor key, so
        // verify must refuse it.
        String licence = run("license-sign", key.toString(), "a@b.c", "pro", "2026-01-01", "2").trim();
        assertEquals("INVALID: signature check failed", run("license-verify", licence).trim());
    }

    @Test
    void noArgumentsOrUnknownCommandPrintUsage() throws Exception {
        String usage = run();
        assertTrue(usage.startsWith("lansarex-core developer CLI"), usage);
        // An unknown command prints exactly the same usage text as running with no arguments.
        assertEquals(usage, run("frobnicate"));
    }
}
