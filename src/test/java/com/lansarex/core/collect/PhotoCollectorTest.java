/*
 * Runs PhotoCollector.collect on a folder with two files of the same name but different content
 * and one file dated by its name, into an archive where a regular file blocks the year folder that
 * the dated file needs. It checks the summary counts, numbered names, preserved modification times
 * and the logged error.
 */
package com.lansarex.core.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhotoCollectorTest {

    @Test
    void clashingNamesAreNumberedAndCopyErrorsCounted(@TempDir Path dir) throws Exception {
        // Both same-named files get this time, and the test expects them filed under 2019/03
        // because their names carry no date.
        FileTime march2019 = FileTime.fromMillis(1552000000000L);
        Path first = Files.writeString(Files.createDirectories(dir.resolve("src/a")).resolve("same.jpg"), "one");
        Path second = Files.writeString(Files.createDirectories(dir.resolve("src/b")).resolve("same.jpg"), "two");
        Files.setLastModifiedTime(first, march2019);
        Files.setLastModifiedTime(second, march2019);
        // The date in the name sends this file to a 2017 folder.
        Files.writeString(dir.resolve("src/IMG-20170526-WA0001.jpg"), "dated");
        Path archive = Files.createDirectories(dir.resolve("archive"));
        // A regular file named 2017 blocks that year folder, so copying the dated file fails;
        // having no media extension, it is not counted among the archive's files either.
        Files.writeString(archive.resolve("2017"), "a file where a folder should be");
        List<String> log = new ArrayList<>();

        PhotoCollector.ImportSummary summary = new PhotoCollector().collect(List.of(dir.resolve("src")), archive, log::add);
        // 3 matched, 2 added, 0 duplicates, a total of 2 (0 already in the archive + 2 added) and
        // 1 error from the blocked copy.
        assertEquals(List.of(3, 2, 0, 2, 1), List.of(summary.getMatched(), summary.getAdded(),
                summary.getDuplicates(), summary.getTotal(), summary.getErrors()));
        assertEquals("one", Files.readString(archive.resolve("2019/03/same.jpg")));
        // The second file with the same name is numbered before its extension as same.2.jpg.
        assertEquals("two", Files.readString(archive.resolve("2019/03/same.2.jpg")));
        // The copy keeps the source's modification time.
        assertEquals(march2019, Files.getLastModifiedTime(archive.resolve("2019/03/same.2.jpg")));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("error: " + dir.resolve("src/IMG-20170526-WA0001.jpg"))),
                log.toString());
    }
}
