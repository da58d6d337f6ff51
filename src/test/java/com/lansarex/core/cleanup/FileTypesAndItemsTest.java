/*
 * Checks three pieces of cleanup text handling: how FileTypes.summarize names the kinds in a list
 * of names, how CleanupItem.describe fills a message key from its separated argument string, and
 * how CleanupItem.withSnapshots records size and modification time only for damaged-archive items
 * whose file can still be read.
 */
package com.lansarex.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTypesAndItemsTest {

    @Test
    void summarizeOrdersKindsByCountWithOtherLast() {
        // The input mixes plain strings with a Path and uses upper-case extensions (a.PDF) beside
        // lower-case ones (b.pdf), which must still count as the same kind; the expected text
        // lists documents first and archives after other files.
        assertEquals("documents, other files, archives", FileTypes.summarize(
                List.of("x.zip", "IMG.JPG", "a.PDF", Path.of("dir/b.pdf"), "README")));
        // A video and an e-mail give "e-mails, other files", and an empty list gives an empty
        // string rather than null.
        assertEquals("e-mails, other files", FileTypes.summarize(List.of("clip.mp4", "m.eml")));
        assertEquals("", FileTypes.summarize(List.of()));
    }

    @Test
    void describeFillsArgumentsFromTheSeparatedList() {
        Path p = Path.of("a.zip");
        // An item with only a key describes itself with the key's text and no arguments.
        assertEquals("Kept: the archive holding this file is damaged",
                new CleanupItem(p, "free.keep.archiveDamaged").describe());
        // Two arguments joined with ARG_SEPARATOR are split back apart and filled into the
        // "scan.skipped.and" text in order.
        assertEquals("2 folders and 1 file",
                new CleanupItem(p, "scan.skipped.and", "2 folders" + CleanupItem.ARG_SEPARATOR + "1 file").describe());
    }

    @Test
    void withSnapshotsAddsSizeAndTimeToDamagedArchivesOnly(@TempDir Path dir) throws Exception {
        // Five bytes of content, so the snapshot taken below must record size 5.
        Path zip = Files.writeString(dir.resolve("a.zip"), "12345");
        CleanupItem damaged = new CleanupItem(zip, "free.keep.archiveDamaged");
        CleanupItem other = new CleanupItem(zip, "free.type.doc");
        // Points at a file that does not exist, so no size or time can be read for it.
        CleanupItem unreadable = new CleanupItem(dir.resolve("gone.zip"), "free.keep.archiveDamaged");

        List<CleanupItem> out = CleanupItem.withSnapshots(List.of(damaged, other, unreadable));
        long modified = Files.getLastModifiedTime(zip).toMillis();
        // Only the damaged-archive item that exists gets a snapshot; the six-argument form carries
        // the size, the modification time in milliseconds and the snapshot flag.
        assertEquals(new CleanupItem(zip, "free.keep.archiveDamaged", null, 5, modified, true), out.get(0));
        assertSame(other, out.get(1));
        assertSame(unreadable, out.get(2));
        // An item that already carries a snapshot comes back as the very same instance, so calling
        // withSnapshots twice does not take a new reading.
        assertSame(out.get(0), CleanupItem.withSnapshots(List.of(out.get(0))).get(0));
        // toFileInfo passes on the snapshot size and time, with null hash and copy and a copy size
        // of 0.
        assertEquals(new FileInfo(zip, 5, modified, null, null, 0), out.get(0).toFileInfo());
        assertTrue(out.get(0).hasSnapshot());
    }
}
