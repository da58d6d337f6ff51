/*
 * Lists directories to scan: every filesystem root, plus, on '/'-separator systems, the network
 * and removable-looking mount points from /proc/mounts. findMountedDirs reads the table and passes
 * it to parseMounts. parseMounts filters each line by filesystem type and mount-point prefix,
 * decoding escapes with unescapeOctal. Only mount points that exist as directories are added.
 */
package com.lansarex.core.scan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Lists the filesystem roots plus the removable and network mounts found in
 *  {@code /proc/mounts}. */
public final class MountedDriveFinder {

  private static final Set<String> NETWORK_FS_TYPES = Set.of(
      "nfs", "nfs4", "cifs", "smb3", "smbfs",
      "fuse.sshfs", "sshfs", "fuse.rclone", "davfs", "fuse.davfs2");

  private static final Set<String> VIRTUAL_FS_TYPES = Set.of(
      "proc", "sysfs", "devtmpfs", "devpts", "tmpfs", "cgroup", "cgroup2",
      "securityfs", "pstore", "debugfs", "tracefs", "configfs",
      "fusectl", "mqueue", "hugetlbfs", "bpf", "autofs", "binfmt_misc",
      "efivarfs", "squashfs", "overlay", "nsfs", "ramfs", "rpc_pipefs",
      "fuse.gvfsd-fuse", "fuse.portal", "fuse.snapfuse");

  private MountedDriveFinder() {}

  public static List<File> findMountedDirs() {
    // LinkedHashSet keeps the roots first, in listing order, and drops a mount equal to a root.
    Set<File> dirs = new LinkedHashSet<>(List.of(File.listRoots()));

    // Only Unix-style paths try /proc/mounts; elsewhere the result is the roots alone.
    if (File.separatorChar == '/') {
      try {
        String mounts = Files.readString(Path.of("/proc/mounts"), StandardCharsets.UTF_8);
        for (String dir : parseMounts(mounts)) {
          File f = new File(dir);
          if (f.isDirectory()) dirs.add(f);
        }
      } catch (IOException | RuntimeException ignored) {
        // no readable mount table: roots only
      }
    }

    return new ArrayList<>(dirs);
  }

  static List<String> parseMounts(String content) {
    List<String> dirs = new ArrayList<>();
    for (String line : content.split("\n")) {
      // Fields are device, mount point and type. Lines with fewer than three, such as a trailing
      // empty line, are skipped.
      String[] fields = line.trim().split("\\s+");
      if (fields.length < 3) continue;
      String mountPoint = unescapeOctal(fields[1]);
      String fsType = fields[2].toLowerCase(Locale.ROOT);

      if (VIRTUAL_FS_TYPES.contains(fsType)) continue;
      if (mountPoint.equals("/")) continue;
      if (mountPoint.startsWith("/mnt/wsl")) continue;

      boolean isNetwork = NETWORK_FS_TYPES.contains(fsType);
      // "/mnt" itself counts, but a path like "/mntx" does not.
      boolean isRemovable = mountPoint.startsWith("/media/")
          || mountPoint.startsWith("/run/media/")
          || mountPoint.startsWith("/mnt/")
          || mountPoint.equals("/mnt");

      if (isNetwork || isRemovable) {
        // Keeps first-seen order and drops repeated mount points.
        if (!dirs.contains(mountPoint)) dirs.add(mountPoint);
      }
    }
    return dirs;
  }

  /** {@code /proc/mounts} escapes whitespace and backslashes as octal. */
  static String unescapeOctal(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Needs three octal digits after the backslash. For example, "\040" parses as octal 40 = 32,
      // a space, and i then skips those digits.
      if (c == '\\' && i + 3 < s.length()
          && s.substring(i + 1, i + 4).chars().allMatch(ch -> ch >= '0' && ch <= '7')) {
        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
        i += 3;
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
