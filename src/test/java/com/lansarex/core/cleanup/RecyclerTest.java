/*
 * Exercises Recycler against a trash folder inside the temp directory and a mounts file that
 * declares the usb folder as a separate mount. A batch moves files into the trash only when every
 * check still holds: each file must be outside the archive, be a plain existing file, be unchanged
 * in size, time and hash, and have its archive copy in place. Moved files are logged to
 * recycled.txt in the archive. Files on another mount go to that mount's own trash folder, a
 * cancel callback stops the batch between files, and Windows-style drive output is parsed into
 * DriveInfo.
 */
package com.lansarex.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecyclerTest {

    /**
     * JUnit's per-test temp folder; every other path in this class lives below it.
     */
    @TempDir Path tmp;
    private Path dir, trash, archive, card, usb;
    private Recycler recycler;

    @BeforeEach
    void trashAndMounts() throws Exception {
        // Resolving the real path keeps the expected paths equal to the paths Recycler resolves,
        // even when the temp folder sits behind a symbolic link.
        dir = tmp.toRealPath();
        // The home trash is only named here, not created, so Recycler must create it on first use.
        trash = dir.resolve("home/Trash");
        archive = Files.createDirectories(dir.resolve("archive"));
        card = Files.createDirectories(dir.resolve("card"));
        usb = Files.createDirectories(dir.resolve("usb"));
        // Written in the /proc/mounts line format, with spaces in the mount point escaped as \040,
        // so usb counts as its own mount and everything else falls under the root mount.
        Path mounts = Files.writeString(dir.resolve("mounts"),
                "/dev/root / ext4 rw 0 0\n/dev/sdb1 " + usb.toString().replace(" ", "\\040") + " vfat rw 0 0\n");
        // The trash is built from the home trash path, user id "1000" and the mounts file, which
        // together decide where each file's trash folder is.
        recycler = new Recycler(new Recycler.FreedesktopTrash(trash, "1000", mounts));
    }

    /**
     * Takes the file's current size and time as the recorded state; the last value is the copy's
     * size, or the file's own size when there is no copy.
     */
    private static FileInfo checked(Path file, String sha256, Path copy) throws Exception {
        return new FileInfo(file, Files.size(file), Files.getLastModifiedTime(file).toMillis(), sha256, copy,
                copy == null ? Files.size(file) : Files.size(copy));
    }

    private Path photo(Path folder, String name, String content) throws Exception {
        return Files.writeString(folder.resolve(name), content);
    }

    @Test
    void recycleAllMovesCheckedFilesIntoTrashAndLogsThem() throws Exception {
        // The space in the name checks that the trashinfo Path is written with %20.
        Path first = photo(card, "my photo.jpg", "first");
        // An archive copy with the same content, matching the hash recorded for the first file
        // below.
        Path copy = photo(archive, "copy.jpg", "first");
        Path second = photo(card, "b.jpg", "second!");
        Files.createDirectories(trash.resolve("info"));
        // A trashinfo entry already named b.jpg makes the trash store the second file as b.2.jpg
        // instead of overwriting.
        Files.writeString(trash.resolve("info/b.jpg.trashinfo"), "taken");

        // The first file is checked by hash against its copy; the second has no hash and no copy,
        // so only size, time and plain-file checks apply to it.
        Recycler.RecycleResult result = recycler.recycleAll(List.of(
                checked(first, Recycler.sha256Hex(first), copy), checked(second, null, null)), archive, null, null);

        assertEquals(List.of(first, second), result.moved());
        // 12 bytes = "first" (5) + "second!" (7).
        assertEquals(12, result.movedBytes());
        assertEquals(List.of(), result.failed());
        assertEquals("first", Files.readString(trash.resolve("files/my photo.jpg")));
        assertEquals("second!", Files.readString(trash.resolve("files/b.2.jpg")));
        String info = Files.readString(trash.resolve("info/my photo.jpg.trashinfo"));
        // The info file holds the original absolute path, percent-encoded, and a DeletionDate;
        // only its leading "20" is checked, so the test does not depend on the clock.
        assertTrue(info.startsWith("[Trash Info]\nPath=" + card.toString().replace(" ", "%20") + "/my%20photo.jpg\n"
                + "DeletionDate=20"), info);
        List<String> log = Files.readAllLines(archive.resolve("recycled.txt"));
        assertEquals(2, log.size());
        // Each log line ends with a tab, the size in bytes and another tab before the original
        // path: 7 bytes for "second!".
        assertTrue(log.get(1).endsWith("\t7\t" + second), log.get(1));
    }

    @Test
    void recycleAllSkipsFilesThatFailAnyCheck() throws Exception {
        Path inside = photo(archive, "inside.jpg", "x");
        Path missing = card.resolve("missing.jpg");
        Path target = photo(dir, "target.jpg", "linked");
        Path link = Files.createSymbolicLink(card.resolve("link.jpg"), target);
        Path resized = photo(card, "resized.jpg", "size");
        Path retimed = photo(card, "retimed.jpg", "time");
        Path edited = photo(card, "edited.jpg", "abc");
        Path noCopy = photo(card, "nocopy.jpg", "n");
        Path otherSize = photo(card, "othersize.jpg", "o");
        Path copy = photo(archive, "copy.jpg", "o");
        // The order of this list matches the order of the expected failure codes below, one code
        // per file.
        List<FileInfo> files = List.of(checked(inside, null, null),
                new FileInfo(missing, 1, 1, null, null), checked(link, null, null),
                checked(resized, null, null), checked(retimed, null, null),
                checked(edited, Recycler.sha256Hex(edited), null),
                new FileInfo(noCopy, 1, Files.getLastModifiedTime(noCopy).toMillis(), null, archive.resolve("gone.jpg")),
                new FileInfo(otherSize, 1, Files.getLastModifiedTime(otherSize).toMillis(), null, copy, 99));
        // The recorded state was taken above, so these changes happen after the snapshot: the size
        // grows, the time moves back 5 seconds, and the edit keeps the length while its time is
        // restored, so only the hash can catch it.
        Files.writeString(resized, "size changed");
        Files.setLastModifiedTime(retimed, FileTime.fromMillis(Files.getLastModifiedTime(retimed).toMillis() - 5000));
        Files.writeString(edited, "xyz");
        Files.setLastModifiedTime(edited, FileTime.fromMillis(files.get(5).modified()));

        Recycler.RecycleResult result = recycler.recycleAll(files, archive, null, null);
        List<String> codes = result.failed().stream().map(Recycler.Failure::code).toList();
        assertEquals(List.of(Recycler.INSIDE_ARCHIVE, Recycler.MISSING, Recycler.MISSING, Recycler.CHANGED,
                Recycler.CHANGED, Recycler.CHANGED, Recycler.ARCHIVE_MISSING, Recycler.ARCHIVE_MISSING), codes);
        assertEquals(List.of(), result.moved());
        // With nothing moved, no recycled.txt is written at all.
        assertFalse(Files.exists(archive.resolve("recycled.txt")));

        Path loose = photo(card, "loose.jpg", "l");
        // An archive folder that does not exist fails even a file with no copy to compare.
        assertEquals(List.of(new Recycler.Failure(loose, Recycler.ARCHIVE_MISSING)), recycler.recycleAll(
                List.of(checked(loose, null, null)), dir.resolve("no-archive"), null, null).failed());
    }

    @Test
    void cancelStopsTheBatchBetweenFiles() throws Exception {
        // The cancel check returns true as soon as any progress line has been reported, so the
        // batch stops after the first file.
        List<String> progress = new ArrayList<>();
        List<FileInfo> files = List.of(checked(photo(card, "1.jpg", "1"), null, null),
                checked(photo(card, "2.jpg", "2"), null, null));
        Recycler.RecycleResult result = recycler.recycleAll(files, archive, progress::add, () -> !progress.isEmpty());
        // One file moved, and the file left behind by cancelling is not counted as failed.
        assertEquals(1, result.moved().size());
        assertEquals(List.of(), result.failed());
        assertTrue(Files.exists(card.resolve("2.jpg")));
    }

    @Test
    void fileOnAnotherMountGoesToThatMountsTrash() throws Exception {
        Path onUsb = photo(Files.createDirectories(usb.resolve("DCIM")), "u.jpg", "usb");
        // Null from precheck means the file may be recycled.
        assertNull(recycler.precheck(onUsb));
        Recycler.RecycleResult result = recycler.recycleAll(List.of(checked(onUsb, null, null)), archive, null, null);
        assertEquals(List.of(onUsb), result.moved());
        // The file goes to .Trash-1000 at the top of the usb mount, named with the user id, not to
        // the home trash.
        assertEquals("usb", Files.readString(usb.resolve(".Trash-1000/files/u.jpg")));
        // The info on that mount stores the path relative to the mount's top, not an absolute
        // path.
        assertTrue(Files.readString(usb.resolve(".Trash-1000/info/u.jpg.trashinfo")).contains("\nPath=DCIM/u.jpg\n"));

        Files.delete(usb.resolve(".Trash-1000/files/u.jpg"));
        Files.delete(usb.resolve(".Trash-1000/files"));
        Files.delete(usb.resolve(".Trash-1000/info/u.jpg.trashinfo"));
        Files.delete(usb.resolve(".Trash-1000/info"));
        Files.delete(usb.resolve(".Trash-1000"));
        // With the mount's trash folder replaced by a symbolic link, precheck must now report
        // OTHER_DRIVE.
        Files.createSymbolicLink(usb.resolve(".Trash-1000"), dir);
        assertEquals(Recycler.OTHER_DRIVE, recycler.precheck(photo(usb, "v.jpg", "v")));
    }

    @Test
    void checkDeletableAcceptsOnlyPlainFiles() throws Exception {
        Path file = photo(card, "a.jpg", "a");
        assertNull(Recycler.checkDeletable(file));
        assertEquals(Recycler.MISSING, Recycler.checkDeletable(card.resolve("none.jpg")));
        // A symbolic link and a folder count as MISSING, like an absent path, so only plain files
        // pass.
        assertEquals(Recycler.MISSING, Recycler.checkDeletable(Files.createSymbolicLink(card.resolve("l.jpg"), file)));
        assertEquals(Recycler.MISSING, Recycler.checkDeletable(card));
    }

    @Test
    void parseDriveOutputRules() {
        // A noise line is skipped and a CRLF ending tolerated; with empty third and fourth fields
        // the flag is false and the last value 0.
        assertEquals(new Recycler.DriveInfo("Fixed", 500107862016L, false, 0),
                Recycler.parseDriveOutput("WARNING: noise\r\nFixed|500107862016||\r\n"));
        // Fields are trimmed, " 1 " sets the flag, and the fourth field is scaled by 1024 * 1024:
        // 2048 gives 2147483648.
        assertEquals(new Recycler.DriveInfo("Fixed", 1000, true, 2048L * 1024 * 1024),
                Recycler.parseDriveOutput("Fixed|1000| 1 | 2048"));
        // A size of 0 yields null.
        assertNull(Recycler.parseDriveOutput("Removable|0||"));
        // A first line whose size is not a number yields null, even though the next line is valid.
        assertNull(Recycler.parseDriveOutput("Fixed|abc||\nFixed|1000||"));
        // An empty first field and a line with only three fields both yield null.
        assertNull(Recycler.parseDriveOutput("|1000||\nonly|three|fields"));
    }
}
