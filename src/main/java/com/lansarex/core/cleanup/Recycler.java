/*
 * Recycles a batch of archived files: each one is checked against its recorded size, modification
 * time and optional SHA-256, against its archived copy, against whether it can be deleted, and
 * against the platform bin, and only then handed to a RecycleBackend to be moved. recycleAll
 * drives these checks file by file. It collects the moved paths, their recorded byte total and a
 * skip code for every file left in place, then appends the moved files to recycled.txt. Three
 * backends exist: a Windows one that probes drives through PowerShell and keeps a per-drive space
 * budget, a freedesktop Trash one that renames files into a Trash on the same mount, and an AWT
 * Desktop fallback. The Windows budget lives in the backend instance, so it spans every call made
 * through one Recycler.
 */
package com.lansarex.core.cleanup;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Moves files to the recycle bin after checking that each one is unchanged and that its archived
 * copy is present. The OS work lives behind {@link RecycleBackend}.
 */
public final class Recycler {

    /** Skip codes reported for files that were not moved. */
    public static final String NETWORK = "network";
    /**
     * Skip codes are plain strings compared with equals; backends return these same constants from
     * precheck and checkSpace, and recycleAll stores them in a Failure.
     */
    public static final String REMOVABLE = "removable";
    public static final String BIN_OFF = "binOff";
    public static final String TOO_BIG = "tooBig";
    /**
     * The Windows backend returns BIN_FULL when a file fits under the bin limit on its own but not
     * in the space left after earlier files were counted; TOO_BIG is for a file over the limit by
     * itself.
     */
    public static final String BIN_FULL = "binFull";
    /**
     * The freedesktop backend returns OTHER_DRIVE when the file is not on the home Trash's volume
     * and no Trash on its own mount exists or can be made.
     */
    public static final String OTHER_DRIVE = "otherDrive";
    public static final String CHANGED = "changed";
    /**
     * MISSING comes from checkEntry, from checkDeletable for anything that is not a plain regular
     * file (symlinks included), and from backends that cannot resolve the path.
     */
    public static final String MISSING = "missing";
    public static final String ARCHIVE_MISSING = "archiveMissing";
    public static final String INSIDE_ARCHIVE = "insideArchive";
    public static final String FAILED = "failed";
    public static final String UNSUPPORTED = "unsupported";
    /** The file cannot be opened for writing, e.g. because another process holds it. */
    public static final String LOCKED = "locked";
    /** The file or its folder is not writable. */
    public static final String NO_PERMISSION = "noPermission";

    /**
     * Receives every precheck, checkSpace and trash call; the Windows backend keeps its drive
     * cache and bin budget in its own fields across these calls.
     */
    private final RecycleBackend backend;

    /**
     * path is the absolute, normalized path; code is one of the skip constants above.
     */
    public record Failure(Path path, String code) {
    }

    /**
     * movedBytes sums the sizes recorded in FileInfo, which checkEntry confirmed match the files
     * on disk; files after a cancel appear in neither list.
     */
    public record RecycleResult(List<Path> moved, long movedBytes, List<Failure> failed) {
    }

    /** OS access behind the engine. {@link #checkSpace} reports why a file cannot be recycled, as a skip code, or {@code null}. */
    public interface RecycleBackend {

        /**
         * recycleAll calls this only after checkEntry and checkDeletable pass, so a backend that
         * books space here books it only for files that passed every earlier check.
         */
        String checkSpace(Path file, long size);

        /**
         * Must move the file or throw; recycleAll maps any IOException or RuntimeException to
         * FAILED, and also counts a file still present afterwards as FAILED.
         */
        void trash(Path file) throws IOException;

        /**
         * A check without a file size, done ahead of a run; {@code null} when the file may be
         * recycled. Backends override it where they can tell more.
         */
        default String precheck(Path file) {
            return null;
        }
    }

    /** The backend's precheck for the file's absolute, normalized path. */
    public String precheck(Path file) {
        // The path is normalized the same way recycleAll does it, so precheck and the later
        // checkSpace and trash see the same path form.
        return backend.precheck(file.toAbsolutePath().normalize());
    }

    /**
     * The deletable status of a file. {@code null} means the file exists as a regular file,
     * its folder is writable and it is either read-only or can be opened for writing.
     */
    public static String checkDeletable(Path file) {
        Path p = file.toAbsolutePath().normalize();
        // NOFOLLOW_LINKS makes a symbolic link, even one pointing at a regular file, report
        // MISSING, so only real files reach the bin.
        if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
            return MISSING;
        }
        final Path parent = p.getParent();
        // Moving a file out of a folder needs write access to that folder; a root path has no
        // parent and skips this test.
        if (parent != null && !Files.isWritable(parent)) {
            return NO_PERMISSION;
        }
        // A read-only file cannot be opened for writing, so the open probe below
        // would misreport it; it is accepted without that probe.
        try {
            // getFileAttributeView returns null where the file system has no DOS attributes, and
            // the open probe then decides.
            final var dosView = Files.getFileAttributeView(p, java.nio.file.attribute.DosFileAttributeView.class);
            if (dosView != null && dosView.readAttributes().isReadOnly()) {
                return null;
            }
        } catch (final IOException | UnsupportedOperationException ignored) {
            // No DOS attributes here, try the open check.
        }
        // A file that cannot be opened for writing is either not permitted or locked.
        try (var channel = FileChannel.open(p, StandardOpenOption.WRITE)) {
            // Opening with WRITE alone neither truncates nor changes the file, and
            // try-with-resources closes the channel at once.
            return null;
        } catch (AccessDeniedException e) {
            // AccessDeniedException is itself an IOException, so it is caught first to tell a
            // permission problem apart from other open failures.
            return NO_PERMISSION;
        } catch (IOException busy) {
            // Any other open failure, such as a sharing violation while another process holds the
            // file, is reported as LOCKED.
            return LOCKED;
        }
    }

    public Recycler(RecycleBackend backend) {
        this.backend = backend;
    }

    /**
     * The backend is chosen from os.name: a name containing win gets the Windows bin, linux or bsd
     * gets the freedesktop Trash under defaultTrashRoot, and anything else gets the AWT Desktop
     * fallback.
     */
    public static Recycler forCurrentOs() {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so the substring
        // tests behave the same everywhere.
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (os.contains("win")) return new Recycler(new WindowsRecycleBin());
        if (os.contains("linux") || os.contains("bsd")) {
            return new Recycler(new FreedesktopTrash(FreedesktopTrash.defaultTrashRoot()));
        }
        return new Recycler(new DesktopTrash());
    }

    /**
     * Uses the same os.name test as forCurrentOs, so it agrees with that choice of the Windows
     * backend.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
    }

    // ---------------------------------------------------------------------------------------------
    // Process

    /**
     * Moves the eligible files to the bin one by one, checking the cancel flag before each file.
     * Files moved before a failure stay moved. Every moved file appends a line with the batch's
     * timestamp, the file's size and its path to {@code recycled.txt} in the given folder.
     *
     * @param progress receives the path of the file being worked on; {@code null} for no display
     * @param cancel   stops the batch when it answers {@code true}; {@code null} for no cancel
     */
    public RecycleResult recycleAll(List<FileInfo> files, Path folder, Consumer<String> progress,
                                    BooleanSupplier cancel) {
        List<Path> moved = new ArrayList<>();
        List<Failure> failed = new ArrayList<>();
        long movedBytes = 0;
        // The folder is normalized once, so checkEntry's startsWith test compares paths of the
        // same form and recycled.txt always lands in the same place.
        Path base = folder.toAbsolutePath().normalize();
        StringBuilder log = new StringBuilder();
        // One timestamp is taken before the loop, so every log line of a batch carries the same
        // time however long the moves take.
        String now = java.time.LocalDateTime.now()
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (FileInfo file : files) {
            // Cancel is polled only between files; a file whose checks or move have started is
            // finished first.
            if (cancel != null && cancel.getAsBoolean()) break;
            Path path = file.path().toAbsolutePath().normalize();
            if (progress != null) progress.accept(path.toString());
            // checkSpace runs last because the Windows backend books bin space in it, and a file
            // rejected by an earlier check must not use up that budget.
            String skip = checkEntry(file, path, base);
            if (skip == null) skip = checkDeletable(path);
            // file.size() is the recorded size, which checkEntry has just confirmed equals the
            // size on disk.
            if (skip == null) skip = backend.checkSpace(path, file.size());
            if (skip == null) {
                try {
                    backend.trash(path);
                    // A backend that reports success but leaves the file must not count as moved.
                    if (Files.exists(path)) skip = FAILED;
                } catch (IOException | RuntimeException e) {
                    skip = FAILED;
                }
            }
            if (skip == null) {
                moved.add(path);
                movedBytes += file.size();
                // Each log line holds the timestamp, a tab, the size in bytes, a tab, the absolute
                // path and a newline.
                log.append(now).append('\t').append(file.size()).append('\t').append(path).append('\n');
            } else {
                failed.add(new Failure(path, skip));
            }
        }
        // Nothing is written when no file moved, so a batch made only of skips leaves recycled.txt
        // untouched or uncreated.
        if (log.length() > 0) {
            try {
                // CREATE with APPEND adds to an existing log or starts one; if the folder is
                // missing the write throws and is ignored below.
                Files.writeString(base.resolve("recycled.txt"), log,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // The bin still holds the files; losing the log is survivable.
            }
        }
        return new RecycleResult(moved, movedBytes, failed);
    }

    /**
     * The checks independent of the OS: a file inside the archive folder, a missing or changed
     * file, or a missing archived copy.
     */
    static String checkEntry(FileInfo file, Path path, Path folder) {
        // path and folder are both absolute and normalized by the caller; anything under the
        // archive folder, such as an archived copy itself, is never recycled.
        if (path.startsWith(folder)) return INSIDE_ARCHIVE;
        try {
            // Unlike checkDeletable this test follows links; a symlink that passes here is
            // rejected later by checkDeletable.
            if (!Files.isRegularFile(path)) return MISSING;
            // Size and modification time, to the millisecond, must both equal the recorded values;
            // a file edited after archiving to a new time but the same size is still CHANGED.
            if (Files.size(path) != file.size()
                || Files.getLastModifiedTime(path).toMillis() != file.modified()) return CHANGED;
            // The archived copy must still be there with its recorded size; without one,
            // the archive folder must at least exist.
            if (file.sourceHint() != null) {
                Path archivedCopy = file.sourceHint();
                // The copy at sourceHint must be a regular file whose size is exactly the recorded
                // packedSize.
                if (!Files.isRegularFile(archivedCopy) || Files.size(archivedCopy) != file.packedSize()) {
                    return ARCHIVE_MISSING;
                }
            } else if (!Files.isDirectory(folder)) {
                return ARCHIVE_MISSING;
            }
            // Size and time can match by coincidence; where a content hash was recorded,
            // it is compared too.
            if (file.sha256() != null && !file.sha256().equals(sha256Hex(path))) return CHANGED;
        } catch (IOException e) {
            // Any read error, such as the file vanishing between checks or the hash read failing,
            // is reported as MISSING instead of aborting the batch.
            return MISSING;
        }
        return null;
    }

    /** SHA-256 of the file's content as lowercase hex. */
    public static String sha256Hex(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is streamed through a 64 KiB buffer, so large files are hashed without
            // being loaded whole.
            byte[] buf = new byte[65536];
            try (var in = Files.newInputStream(path)) {
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            }
            var sb = new StringBuilder(64);
            // Each byte yields two hex digits, high nibble first, and masking with 0xF undoes sign
            // extension: byte 0xAB is -85, -85 >> 4 is -6, -6 & 0xF is 10, giving 'a', and the low
            // nibble 11 gives 'b'.
            for (byte b : digest.digest()) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
            }
            // The result is always 64 lowercase hex characters, since Character.forDigit returns
            // lowercase letters.
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required of every Java platform.
            throw new IOException("SHA-256 unavailable", e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Windows Recycle Bin (stdlib only: PowerShell + java.awt)

    /**
     * A drive as the PowerShell probe reports it: its type, total size, whether the bin is
     * switched off for it, and the bin's size limit in bytes (0 when none is set).
     */
    public record DriveInfo(String driveType, long size, boolean binDisabled, long binLimitBytes) {
    }

    /**
     * Windows backend. Drive type and bin settings come from a PowerShell probe, cached per
     * drive letter; the space left in each bin is tracked across the files of a run.
     */
    public static class WindowsRecycleBin implements RecycleBackend {

        /**
         * Keyed by upper-case drive letter; computeIfAbsent stores nothing when queryDrive returns
         * null, so a failed probe is repeated for the next file on that drive.
         */
        private final java.util.Map<String, DriveInfo> driveCache = new java.util.HashMap<>();
        // The bin space still counted as free per drive letter.
        private final java.util.Map<String, Long> binRemaining = new java.util.HashMap<>();

        /** Overridable for tests, where PowerShell probes cannot run. */
        protected DriveInfo queryDrive(String letter) {
            // Runs the real PowerShell probe by default.
            return queryWindowsDrive(letter);
        }

        @Override
        public String precheck(Path file) {
            final Path root;
            try {
                // toRealPath resolves links, so the drive is that of the actual file; a missing
                // file fails here and is reported as MISSING.
                root = file.toRealPath().getRoot();
            } catch (IOException unreadable) {
                return MISSING;
            }
            final String drive = root == null ? "" : root.toString();
            // A UNC root such as \\server\share\ starts with two backslashes; any root without a
            // letter followed by a colon is also treated as NETWORK.
            if (drive.startsWith("\\\\") || drive.length() < 2 || drive.charAt(1) != ':') {
                return NETWORK;
            }
            // The probe runs at most once per drive letter for each backend instance, as long as
            // it succeeds.
            final var info = driveCache.computeIfAbsent(drive.substring(0, 1).toUpperCase(java.util.Locale.ROOT), this::queryDrive);
            if (info == null) return UNSUPPORTED;
            // The case labels match the DriveType names the probe prints; every other type gives
            // UNSUPPORTED.
            return switch (info.driveType()) {
                // precheck has no file size, so it neither tests nor touches the bin budget.
                case "Fixed" -> info.binDisabled() ? BIN_OFF : null;
                case "Network" -> NETWORK;
                case "Removable" -> REMOVABLE;
                default -> UNSUPPORTED;
            };
        }

        @Override
        public String checkSpace(Path file, long size) {
            final Path root;
            try {
                root = file.toRealPath().getRoot();
            } catch (IOException unreadable) {
                return MISSING;
            }
            final String drive = root == null ? "" : root.toString();
            if (drive.startsWith("\\\\") || drive.length() < 2 || drive.charAt(1) != ':') {
                return NETWORK;
            }
            final String letter = drive.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
            final var info = driveCache.computeIfAbsent(letter, this::queryDrive);
            if (info == null) return UNSUPPORTED;
            return switch (info.driveType()) {
                case "Fixed" -> {
                    if (info.binDisabled()) yield BIN_OFF;
                    // Without a set limit the bin is taken as 5% of the drive; only 90% of it is counted.
                    final long limit = (info.binLimitBytes() > 0 ? info.binLimitBytes() : info.size() / 20L) / 10L * 9L;
                    // On a 1,000,000,000,000-byte drive with no limit, the budget is
                    // 50,000,000,000 / 10 * 9 = 45,000,000,000 bytes; a 2048 MB limit, stored as
                    // 2,147,483,648 bytes, gives 214,748,364 * 9 = 1,932,735,276.
                    if (size > limit) yield TOO_BIG;
                    // The first file on a drive starts that drive's budget at the full limit;
                    // later files draw on what is left.
                    final long remaining = binRemaining.computeIfAbsent(letter, key -> limit);
                    // With 45,000,000,000 bytes of budget and 44,900,000,000 already booked,
                    // 100,000,000 remain, so a 200,000,000-byte file gets BIN_FULL even though it
                    // is under the limit.
                    if (size > remaining) yield BIN_FULL;
                    // Space is booked as soon as the check passes, before trash is attempted.
                    binRemaining.put(letter, remaining - size);
                    yield null;
                }
                case "Network" -> NETWORK;
                case "Removable" -> REMOVABLE;
                default -> UNSUPPORTED;
            };
        }

        @Override
        public void trash(Path file) throws IOException {
            // A missing desktop or missing MOVE_TO_TRASH action becomes an explicit IOException
            // before any move is attempted.
            if (!java.awt.Desktop.isDesktopSupported() || !java.awt.Desktop.getDesktop()
                .isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH)) {
                throw new IOException("Recycle Bin not available");
            }
            // moveToTrash reports failure through its boolean, which is turned into an IOException
            // here.
            if (!java.awt.Desktop.getDesktop().moveToTrash(file.toFile())) {
                throw new IOException("not moved");
            }
        }
    }

    /**
     * Asks PowerShell for the drive's type and size and for the bin settings of its volume
     * in the BitBucket registry key; {@code null} when the probe fails.
     */
    static DriveInfo queryWindowsDrive(String letter) {
        // Only one upper-case letter is accepted, because the letter is pasted into the script
        // text; callers pass it already upper-cased.
        if (!letter.matches("[A-Z]")) return null;
        // The script reads DriveType and TotalSize through .NET DriveInfo, and strips the
        // Win32_Volume DeviceID down to the part used as the volume subkey name. It then reads
        // NukeOnDelete and MaxCapacity under BitBucket\Volume, lets an active global NukeOnDelete
        // override them, and prints one pipe-separated line.
        final String code = String.join("\n",
            "$ErrorActionPreference='SilentlyContinue'",
            "$i=[IO.DriveInfo]::new('" + letter + "'); $t=$i.DriveType; $tot=$i.TotalSize",
            "$v=Get-CimInstance Win32_Volume -Filter \"DriveLetter='" + letter + ":'\"",
            "$g=''; if($v){ $g=($v.DeviceID -replace '^.*Volume','' -replace '\\\\$','') }",
            "$b='HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\BitBucket'",
            "$n=''; $m=''",
            "if($g){ $p=Get-ItemProperty ($b+'\\Volume\\'+$g); if($p){ $n=$p.NukeOnDelete; $m=$p.MaxCapacity } }",
            // A global NukeOnDelete applies when the global settings are in use.
            "$q=Get-ItemProperty $b; if($q -and $q.NukeOnDelete -eq 1 -and $q.UseGlobalSettings -eq 1){ $n=1 }",
            "Write-Output \"$t|$tot|$n|$m\"");
        // The script travels as -EncodedCommand: Base64 of its UTF-16LE bytes.
        final String encoded = java.util.Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_16LE));
        try {
            // -NoProfile keeps profile scripts out of the output, -NonInteractive prevents
            // prompts, and stderr is merged into the one stream read below.
            final var process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded).redirectErrorStream(true).start();
            // Closing stdin gives PowerShell end of input at once, so it cannot wait there.
            process.getOutputStream().close();
            // The output is drained on another thread while waiting, so the process cannot stall
            // on a full output buffer and a probe that never closes its output still times out.
            final var output = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try (var in = process.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    return "";
                }
            });
            // A probe still running after 30 seconds is killed and counts as failed.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            return parseDriveOutput(output.get(10, TimeUnit.SECONDS));
        } catch (IOException | java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException failed) {
            // Thrown when powershell.exe cannot be started, or its output did not end after it exited.
            return null;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers higher up can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Parses "Type|TotalSize|NukeOnDelete|MaxCapacity(MB)"; {@code null} when no usable line is found. */
    static DriveInfo parseDriveOutput(String output) {
        // Stray lines are skipped; the first line with four fields and a non-empty type decides
        // the result.
        for (String line : output.split("\\R")) {
            // The -1 limit keeps trailing empty fields: "Fixed|500107862016||" splits into four
            // parts, whereas the default split would drop the last two and skip the line.
            final String[] parts = line.trim().split("\\|", -1);
            if (parts.length != 4 || parts[0].isEmpty()) continue;
            try {
                final long size = parts[1].isEmpty() ? 0 : Long.parseLong(parts[1]);
                // Only NukeOnDelete equal to 1 switches the bin off; an empty value or anything
                // else leaves it on.
                final boolean binDisabled = "1".equals(parts[2].trim());
                final long limitMb = parts[3].isEmpty() ? 0 : Long.parseLong(parts[3].trim());
                // A probe that found no drive reports zeroes; a 0-byte drive would make
                // every file "too big".
                if (size <= 0 && limitMb <= 0) return null;
                // MaxCapacity is taken as megabytes: 2048 becomes 2048 * 1024 * 1024 =
                // 2,147,483,648 bytes.
                return new DriveInfo(parts[0], size, binDisabled, limitMb * 1024L * 1024L);
            } catch (NumberFormatException malformed) {
                // A malformed number ends parsing with null; later lines are not tried.
                return null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // FreeDesktop Trash (home Trash plus a Trash at the top of other mounts)

    /**
     * Freedesktop Trash backend. Files on the home Trash's volume go to the home Trash; others
     * go to {@code $topdir/.Trash/$uid} or {@code $topdir/.Trash-$uid} on their own mount.
     * Trashing is always a rename, never a copy.
     */
    public static class FreedesktopTrash implements RecycleBackend {

        /**
         * Home Trash folder; isOnTrashDevice creates its files/ and info/ subfolders on every
         * call.
         */
        private final Path trashRoot;
        /**
         * Used as the folder name in .Trash/$uid and as the suffix in .Trash-$uid.
         */
        private final String uid;
        /** The mount table; overridable for tests. */
        private final Path mountsFile;

        public FreedesktopTrash(Path trashRoot) {
            // Mount points come from /proc/mounts by default.
            this(trashRoot, currentUid(), Path.of("/proc/mounts"));
        }

        /**
         * Lets tests supply the uid and a mount table file.
         */
        FreedesktopTrash(Path trashRoot, String uid, Path mountsFile) {
            this.trashRoot = trashRoot;
            this.uid = uid;
            this.mountsFile = mountsFile;
        }

        /** $XDG_DATA_HOME/Trash, falling back to ~/.local/share/Trash when it is unset or blank. */
        static Path defaultTrashRoot() {
            final String dataHome = System.getenv("XDG_DATA_HOME");
            // A blank XDG_DATA_HOME is treated as unset.
            final Path base = dataHome != null && !dataHome.isBlank()
                ? Path.of(dataHome)
                : Path.of(System.getProperty("user.home"), ".local", "share");
            return base.resolve("Trash");
        }

        /**
         * The user's uid from /proc/self/status, else from the home folder's attributes,
         * else "1000".
         */
        static String currentUid() {
            try {
                // The Uid line lists real, effective, saved and filesystem uids; the first, the
                // real uid, is taken, so "Uid:\t1000\t1000\t1000\t1000" gives 1000.
                for (String line : Files.readAllLines(Path.of("/proc/self/status"))) {
                    if (line.startsWith("Uid:")) {
                        return line.substring(4).trim().split("\\s+")[0];
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // No /proc here; try the attribute below.
            }
            try {
                // The unix:uid attribute of the home folder gives the uid of its owner.
                return String.valueOf(Files.getAttribute(Path.of(System.getProperty("user.home")), "unix:uid"));
            } catch (IOException | RuntimeException ignored) {
                return "1000";
            }
        }

        @Override
        public String precheck(Path file) {
            // The same test as checkSpace, since size plays no part in it.
            return checkSpace(file, 0L);
        }

        @Override
        public String checkSpace(Path file, long size) {
            // The file size is ignored; this backend has no capacity check.
            try {
                // Files on the home Trash's volume are always accepted; as a side effect, the home
                // Trash subfolders are created.
                if (isOnTrashDevice(file)) return null;
                final Path base = trashRootFor(file);
                if (base == null) return OTHER_DRIVE;
                // With create false, ensureTrashDir only looks; an existing usable Trash means the
                // file can go there.
                if (ensureTrashDir(base, false) != null) return null;
                // No Trash yet: one can be made only if the mount top is writable and
                // .Trash-$uid is not a symlink.
                if (Files.isSymbolicLink(base.resolve(".Trash-" + uid))) return OTHER_DRIVE;
                // A writable mount top means trash can create .Trash-$uid there later.
                return Files.isWritable(base) ? null : OTHER_DRIVE;
            } catch (IOException e) {
                // Raised, for example, when the file store of a vanished file cannot be read.
                return UNSUPPORTED;
            }
        }

        @Override
        public void trash(Path file) throws IOException {
            // The home Trash is tried first and records the absolute path.
            if (isOnTrashDevice(file)) {
                try {
                    writeTrashEntry(trashRoot, file, file.toAbsolutePath().toString());
                    return;
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Fall back to the Trash on the file's own mount.
                }
            }
            final Path root = trashRootFor(file);
            if (root == null) throw new IOException("no Trash on the drive of " + file);
            // create true makes .Trash/$uid or .Trash-$uid with files/ and info/ when none exists.
            final Path base = ensureTrashDir(root, true);
            // With mount /mnt/data and file /mnt/data/pics/a.jpg, the .trashinfo records
            // Path=pics/a.jpg.
            if (base == null) throw new IOException("no Trash can be made on " + root);
            // Trashes on other mounts record the path relative to the mount top.
            writeTrashEntry(base, file, root.relativize(file.toAbsolutePath().normalize()).toString());
        }

        /**
         * Whether the file lies on the home Trash's volume: the same file store and the same
         * mount point (or neither has a known mount point).
         */
        private boolean isOnTrashDevice(Path file) throws IOException {
            // files/ must exist before its file store can be queried below.
            Files.createDirectories(trashRoot.resolve("files"));
            Files.createDirectories(trashRoot.resolve("info"));
            if (!Files.getFileStore(file).equals(Files.getFileStore(trashRoot.resolve("files")))) return false;
            // The same file store is not enough: the mount points found by trashRootFor must also
            // agree, so a file reached through another mount of that store counts as a different
            // volume.
            final Path fileMount = trashRootFor(file);
            final Path trashMount = trashRootFor(trashRoot);
            // When the mount table yields nothing for either path, the file store match alone
            // decides.
            if (fileMount == null && trashMount == null) return true;
            return fileMount != null && fileMount.equals(trashMount);
        }

        /**
         * The mount point of the file: the longest mount path in the mount table that
         * contains it; {@code null} when it cannot be found.
         */
        Path trashRootFor(Path file) {
            // The parent's symlinks are resolved where the parent exists; the file name stays as it is.
            Path target;
            try {
                target = file.toAbsolutePath().normalize();
                final Path parent = target.getParent();
                // Only the parent is resolved and the file name is kept, so a symlinked file
                // itself is not followed to its target.
                if (parent != null && Files.exists(parent)) {
                    target = parent.toRealPath().resolve(target.getFileName());
                }
            } catch (IOException cannotResolve) {
                return null;
            }
            String best = null;
            try {
                // The mount table is reread on every call, so mounts added during a run are seen.
                for (String line : Files.readAllLines(mountsFile, StandardCharsets.UTF_8)) {
                    final String[] fields = line.trim().split("\\s+");
                    // The second field of a mount table line is the mount point.
                    if (fields.length < 2) continue;
                    // The path is octal-escaped (paths with space / tab / newline).
                    final String mount = unescapePath(fields[1]);
                    // Path.startsWith compares whole name elements, so /mnt/data does not match
                    // /mnt/database; the longest match wins, so with / and /mnt/data mounted,
                    // /mnt/data/x.jpg gets /mnt/data.
                    if (target.startsWith(Path.of(mount)) && (best == null || mount.length() > best.length())) {
                        best = mount;
                    }
                }
            } catch (IOException | RuntimeException unreadable) {
                return null;
            }
            return best == null ? null : Path.of(best);
        }

        /**
         * The Trash folder on a mount: {@code .Trash/$uid} when {@code .Trash} is a sticky
         * directory, else {@code .Trash-$uid}. With {@code create}, a missing one is made.
         */
        Path ensureTrashDir(Path root, boolean create) throws IOException {
            final Path shared = root.resolve(".Trash");
            // NOFOLLOW_LINKS together with the sticky-bit test means a symlinked or non-sticky
            // .Trash is ignored and only the per-user fallback is tried.
            if (Files.isDirectory(shared, LinkOption.NOFOLLOW_LINKS) && isStickyDir(shared)) {
                final Path own = shared.resolve(uid);
                if (Files.isDirectory(own, LinkOption.NOFOLLOW_LINKS) && Files.isWritable(own)) return own;
                // own is created only when nothing exists at that name; an unwritable or
                // non-directory own falls through to the fallback.
                if (create && !Files.exists(own, LinkOption.NOFOLLOW_LINKS)) {
                    try {
                        // Fails, for example, when the shared .Trash is not writable for this
                        // user.
                        createTrashDir(own);
                        return own;
                    } catch (IOException noShared) {
                        // Fall back to .Trash-$uid.
                    }
                }
            }
            final Path fallback = root.resolve(".Trash-" + uid);
            // A symlinked .Trash-$uid is never used.
            if (Files.isSymbolicLink(fallback)) return null;
            // This test follows links, but a symlinked fallback has already returned null above.
            if (Files.isDirectory(fallback) && Files.isWritable(fallback)) {
                // In create mode, missing files/ and info/ subfolders are added to an existing
                // Trash.
                if (create) {
                    Files.createDirectories(fallback.resolve("files"));
                    Files.createDirectories(fallback.resolve("info"));
                }
                return fallback;
            }
            if (create && !Files.exists(fallback)) {
                createTrashDir(fallback);
                return fallback;
            }
            // Nothing usable, and nothing created without create.
            return null;
        }

        private static boolean isStickyDir(Path dir) {
            try {
                // unix:mode is an Integer on Unix-like file systems; where the attribute is
                // missing, the exception is caught and the folder counts as not sticky.
                return Files.getAttribute(dir, "unix:mode", LinkOption.NOFOLLOW_LINKS) instanceof Integer mode
                    && (mode & 0x200) != 0; // 01000 = sticky bit
            } catch (IOException | RuntimeException unreadable) {
                return false;
            }
        }

        private static void createTrashDir(Path dir) throws IOException {
            // createDirectory throws if the folder already exists, so a folder made by someone
            // else in between is not adopted.
            Files.createDirectory(dir);
            try {
                // Owner-only access keeps other users from listing trashed files.
                Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"));
            } catch (UnsupportedOperationException ignored) {
                // Non-POSIX file system; permissions are left as they are.
            }
            Files.createDirectories(dir.resolve("files"));
            Files.createDirectories(dir.resolve("info"));
        }

        /**
         * Reserves a free name by creating its .trashinfo in info/ (CREATE_NEW), then moves the
         * file into files/ under that name. A failed move removes the .trashinfo again.
         */
        private static void writeTrashEntry(Path base, Path file, String deletedFrom) throws IOException {
            Files.createDirectories(base.resolve("files"));
            Files.createDirectories(base.resolve("info"));
            // Later candidates are numbered before the extension.
            final String name = file.getFileName().toString();
            String stem = name, extension = "";
            final int dot = name.lastIndexOf('.');
            // dot > 0 keeps a leading dot in the stem: ".bashrc" tries ".bashrc" then ".bashrc.2",
            // while "photo.jpg" tries "photo.jpg", "photo.2.jpg" and so on.
            if (dot > 0) {
                stem = name.substring(0, dot);
                extension = name.substring(dot);
            }
            // Path is percent-encoded, and DeletionDate is local time to the second.
            final String record = "[Trash Info]\nPath=" + escapePath(deletedFrom)
                + "\nDeletionDate=" + java.time.LocalDateTime.now().withNano(0)
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + "\n";
            // At most 9,999 names are tried.
            for (int i = 1; i < 10_000; i++) {
                final String candidate = i == 1 ? name : stem + "." + i + extension;
                final Path infoFile = base.resolve("info").resolve(candidate + ".trashinfo");
                try {
                    // CREATE_NEW fails when the info file exists, so two writers can never reserve
                    // the same name, and a file is never moved into files/ without its info entry
                    // already in place.
                    Files.writeString(infoFile, record, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                } catch (FileAlreadyExistsException taken) {
                    continue;
                }
                final Path target = base.resolve("files").resolve(candidate);
                // A name already used in files/ without an info entry is not overwritten.
                if (!Files.exists(target)) {
                    try {
                        // ATOMIC_MOVE makes this a rename; across file systems it throws
                        // AtomicMoveNotSupportedException instead of copying, which trash catches
                        // so the file's own mount can be tried.
                        Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
                        return;
                    } catch (IOException e) {
                        // The reservation is removed before rethrowing, so a retry elsewhere finds
                        // the name free and no orphaned info entry stays behind.
                        Files.deleteIfExists(infoFile);
                        throw e;
                    }
                }
                // The name is taken in files/ without an info entry; leave that file alone.
                Files.deleteIfExists(infoFile);
            }
            // Reached only when all 9,999 candidate names are taken.
            throw new IOException("no free name in the Trash");
        }

        /** Decodes the octal escapes \NNN of a mount table field. */
        static String unescapePath(String field) {
            final StringBuilder out = new StringBuilder();
            for (int i = 0; i < field.length(); i++) {
                final char c = field.charAt(i);
                // A backslash followed by three octal digits is one escaped character:
                // "/mnt/my\040disk" becomes "/mnt/my disk", since octal 040 is 32, a space.
                if (c == '\\' && i + 3 < field.length()
                    && field.substring(i + 1, i + 4).chars().allMatch(ch -> ch >= '0' && ch <= '7')) {
                    out.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
                    // Skips the three digits; the loop's i++ then moves past the last of them.
                    i += 3;
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        /** Percent-encodes the UTF-8 bytes of a path for the .trashinfo Path field. */
        static String escapePath(String path) {
            final StringBuilder out = new StringBuilder();
            // Encoding works on UTF-8 bytes, so a character of several bytes becomes several
            // escapes.
            for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
                final int ch = b & 0xFF;
                // Letters, digits and the listed marks stay as they are, including '/', so path
                // separators remain readable.
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || "/-_.!~*'()".indexOf(ch) >= 0) {
                    out.append((char) ch);
                } else {
                    // Other bytes become %XX in upper-case hex: a space becomes %20, and 'é',
                    // UTF-8 C3 A9, becomes %C3%A9.
                    out.append('%').append(Character.toUpperCase(Character.forDigit(ch >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(ch & 0xF, 16)));
                }
            }
            return out.toString();
        }
    }

    /** Fallback via {@code java.awt.Desktop.moveToTrash} for other platforms. */
    public static class DesktopTrash implements RecycleBackend {

        @Override
        public String precheck(Path file) {
            return checkSpace(file, 0L);
        }

        @Override
        public String checkSpace(Path file, long size) {
            // The size is ignored; the check only asks whether the desktop supports MOVE_TO_TRASH.
            return java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop()
                .isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH) ? null : UNSUPPORTED;
        }

        @Override
        public void trash(Path file) throws IOException {
            // Support is not rechecked here; in recycleAll, checkSpace has already confirmed it
            // for the same file.
            if (!java.awt.Desktop.getDesktop().moveToTrash(file.toFile())) {
                throw new IOException("not moved");
            }
        }
    }
}
