/*
 * Checks MountedDriveFinder's parsing of a mount table in /proc/mounts form, and that the folders
 * it finds include every file-system root.
 */
package com.lansarex.core.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class MountedDriveFinderTest {

    @Test
    void parseMountsKeepsRemovableAndNetworkMountsOnce() {
        String table = String.join("\n",
                "/dev/sda1 / ext4 rw 0 0",
                "proc /proc proc rw 0 0",
                "tmpfs /media/ram tmpfs rw 0 0",
                "/dev/sdb1 /media/me/My\\040Card vfat rw 0 0",
                "/dev/sdb1 /media/me/My\\040Card vfat rw 0 0",
                "/dev/sdc1 /run/media/me/USB exfat rw 0 0",
                "server:/photos /srv/photos nfs4 rw 0 0",
                "//nas/share /home/me/nas CIFS rw 0 0",
                "/dev/sdd1 /mnt ext4 rw 0 0",
                "drvfs /mnt/wsl/x 9p rw 0 0",
                "/dev/sde1 /home ext4 rw 0 0",
                "short line");
        // Kept are removable-media paths, network mounts (CIFS matched whatever its case) and
        // /mnt. Dropped are the root, proc, tmpfs, the repeated card line, the 9p mount, /home and
        // the short line, and \040 becomes a space.
        assertEquals(List.of("/media/me/My Card", "/run/media/me/USB", "/srv/photos", "/home/me/nas", "/mnt"),
                MountedDriveFinder.parseMounts(table));
        // Three-digit octal escapes decode, \134 to a backslash and \040 to a space, while \12,
        // with only two digits, stays as written.
        assertEquals("a\\b c\\12", MountedDriveFinder.unescapeOctal("a\\134b\\040c\\12"));
    }

    @Test
    void findMountedDirsHoldsTheRoots() {
        assertTrue(MountedDriveFinder.findMountedDirs().containsAll(List.of(File.listRoots())));
    }
}
