package com.lansarex.core.scan;

import com.github.junrar.Archive;

import com.lansarex.core.i18n.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Turns the files and directories given to a scan into the list of regular files to import, expanding
 * archives recursively into temp directories:
 *
 * <ul>
 *   <li>{@code .zip} is read via zip4j, entry by entry;</li>
 *   <li>{@code .7z} is read via Commons Compress ({@code SevenZFile});</li>
 *   <li>{@code .rar} via the external Windows tool {@code unrar.exe} shipped in the classpath, with
 *       junrar as fallback when the tool is unavailable;</li>
 *   <li>other formats supported by Commons Compress (tar, jar, cpio, ar, Debian packages, …),
 *       optionally wrapped by a compression layer (gz, bz2, xz, zstd, lz4, lzma, br,
 *       snappy-framed, …), are streamed into the temp directory and then processed recursively.</li>
 * </ul>
 *
 * <h3>Password handling</h3>
 *
 * Password-protected zip, 7z and rar archives are supported via a {@link PasswordProvider} callback
 * injected by the caller: on an encrypted archive it asks the provider for a password, hands it to the
 * reader, and asks again after deleting the partial result if the password was wrong (null return =
 * give up, archive skipped).
 *
 * <h3>Safety properties</h3>
 *
 * <ul>
 *   <li>Path-traversal guard: entry names are resolved against the temp directory and every path
 *       outside it is skipped (zip-slip).</li>
 *   <li>Resource caps against zip bombs: recursion depth, total entry count, total extracted bytes.</li>
 * </ul>
 */
public final class ArchiveExpander {
    private static final int MAX_DEPTH = 8;                 // recursion into archives-in-archives
    private static final long MAX_TOTAL_BYTES = 8L * 1024 * 1024 * 1024; // 8 GB across everything extracted
    private static final int MAX_ENTRIES = 200_000;          // cumulative extracted entries

    private final Predicate<Path> filter;
    private final Consumer<String> logger;

    public record ScanResult(List<Path> files, Path tempDir) {
        public void cleanup() {
            if (tempDir == null) return;
            try (Stream<Path> walk = Files.walk(tempDir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {}
                });
            } catch (IOException | RuntimeException ignored) {
                // Temp dir cleanup must never crash the scan
            }
        }
    }

    /**
     * Password oracle for encrypted archives: called with the archive path (for display) and whether
     * this is a retry (the previous password failed); may block. null or empty = give up —
     * the affected archive is skipped.
     */
    @FunctionalInterface
    public interface PasswordProvider {
        char[] ask(Path archive, boolean afterFailedAttempt);
    }

    public ArchiveExpander(Predicate<Path> filter, Consumer<String> logger) {
        this.filter = filter == null ? p -> false : filter;
        this.logger = logger == null ? m -> {} : logger;
    }

    public ArchiveExpander setPasswordProvider(PasswordProvider provider) {
        this.passwordProvider = provider;
        return this;
    }

    private static final String[] ARCHIVE_EXTENSIONS = {
            ".zip", ".7z", ".rar",
            ".tar", ".pax",
            ".gz", ".tgz",
            ".bz2", ".tbz2", ".tbz",
            ".xz", ".txz",
            ".zst", ".tzst",
            ".lz4",
            ".lzma", ".tlz",
            ".z",
            ".br",
            ".sz",
            ".cpio", ".cpgz",
            ".ar", ".a", ".deb",
            ".arj",
            ".jar"
    };

    private static boolean isArchive(Path p) {
        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String ext : ARCHIVE_EXTENSIONS) {
            if (name.endsWith(ext)) return true;
        }
        return false;
    }

    private Consumer<Path> listener = p -> {};

    public ArchiveExpander setListener(Consumer<Path> listener) {
        this.listener = listener == null ? p -> {} : listener;
        return this;
    }

    public ScanResult scan(List<Path> roots) throws IOException {
        List<Path> result = new ArrayList<>();
        for (Path root : roots) {
            collect(root, result, 0);
        }
        return new ScanResult(result, tempRoot);
    }

    /**
     * Walks a directory subtree (or takes a single regular file) and collects everything found: plain
     * files as-is, files in archive formats extracted into a fresh temp directory. Each file is handled
     * with its own try/catch, and inaccessible entries are recorded as skipped instead of aborting the walk.
     */
    private void collect(Path root, List<Path> result, int depth) throws IOException {
        if (!Files.isDirectory(root)) {
            if (Files.isRegularFile(root)) addOrUnpack(root, result, depth);
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                return isExcludedDir(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) {
                    listener.accept(file);
                    try {
                        addOrUnpack(file, result, depth);
                    } catch (IOException | RuntimeException e) {
                        recordSkip(file, e);
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                recordSkip(file, exc);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                if (exc != null) recordSkip(dir, exc);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Windows system folders that are not visited (Recycle Bin, System Volume Information, …).
     * Directories only, case-insensitive.
     */
    private static boolean isExcludedDir(Path dir) {
        Path name = dir.getFileName();
        if (name == null) return false;
        return switch (name.toString().toLowerCase(Locale.ROOT)) {
            case "$recycle.bin", "$winreagent", "$sysreset",
                 "system volume information", "config.msi" -> true;
            default -> false;
        };
    }

    // ===== Skipped-items accounting =====

    private int folderSkipped;
    private int fileSkipped;

    /** Number of skipped items reported individually; further ones are announced once. */
    private static final int MAX_REPORTED_SKIPS = 20;

    private void recordSkip(Path item, Exception e) {
        boolean isDir = Files.isDirectory(item);
        if (isDir) folderSkipped++; else fileSkipped++;
        int count = folderSkipped + fileSkipped;
        if (count <= MAX_REPORTED_SKIPS) {
            String reason = e instanceof AccessDeniedException
                    ? Messages.get("scan.permissionDenied")
                    : e.getClass().getSimpleName();
            logger.accept(Messages.get("scan.skippedItem",
                    Messages.get(isDir ? "scan.folder" : "scan.file"), reason, item));
        } else if (count == MAX_REPORTED_SKIPS + 1) {
            logger.accept(Messages.get("scan.moreSkipped"));
        }
    }

    public int getFolderSkipped() {
        return folderSkipped;
    }

    public int getFileSkipped() {
        return fileSkipped;
    }

    public int getSkippedCount() {
        return folderSkipped + fileSkipped;
    }

    /** Localized summary of the skipped items; empty when nothing was skipped. */
    public String describeSkipped() {
        if (getSkippedCount() == 0) return "";
        String folders = folderSkipped == 0 ? null
                : Messages.get(folderSkipped == 1 ? "scan.folders.one" : "scan.folders.many", folderSkipped);
        String files = fileSkipped == 0 ? null
                : Messages.get(fileSkipped == 1 ? "scan.files.one" : "scan.files.many", fileSkipped);
        String amount = folders == null ? files : files == null ? folders
                : Messages.get("scan.skipped.and", folders, files);
        return Messages.get(getSkippedCount() == 1 ? "scan.skipped.one" : "scan.skipped.many", amount);
    }

    private void addOrUnpack(Path file, List<Path> result, int depth) throws IOException {
        if (filter.test(file)) {
            result.add(file);
            return;
        }
        if (depth < MAX_DEPTH && isArchive(file)) {
            logger.accept(Messages.get("scan.unpacking", file.getFileName()));
            Path dir = createTempDir(file);
            if (unpack(file, dir)) {
                collect(dir, result, depth + 1);
                return;
            }
        }
        // Not unpacked (unknown format, depth cap or extraction failed): keep the file itself.
        result.add(file);
    }

    // ===== Extraction =====

    private Path tempRoot;
    private long totalBytes;
    private int entryCount;

    /** @return false if the file is neither an archive nor compressed, or if opening it failed. */
    private boolean unpack(Path file, Path dest) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        BufferedInputStream in = null;
        try {
            if (name.endsWith(".zip")) {
                retryWithPassword(file, dest, this::extractZip);
                return true;
            }
            if (name.endsWith(".7z")) {
                retryWithPassword(file, dest, this::extractSevenZ);
                return true;
            }
            if (name.endsWith(".rar")) {
                retryWithPassword(file, dest, this::extractRar);
                return true;
            }

            in = openBuffered(file);
            String compression = detectCompression(in, name);
            InputStream decompressed = compression != null
                    ? new CompressorStreamFactory().createCompressorInputStream(compression, in)
                    : in;

            BufferedInputStream buffered = new BufferedInputStream(decompressed);
            String archive = detectArchiveFormat(buffered);
            if (archive != null) {
                try (ArchiveInputStream<?> ais = new ArchiveStreamFactory().createArchiveInputStream(archive, buffered)) {
                    extractArchiveEntries(ais, dest);
                }
                return true;
            }
            if (compression != null) {
                // .gz/.bz2/.xz without an inner tar = a single file compressed → plain file.
                try (buffered) {
                    copyEntryWithTime(buffered, dest, stripCompressionSuffix(file.getFileName().toString()), Files.getLastModifiedTime(file));
                }
                return true;
            }
            buffered.close();
            return false; // neither a compressed layer nor an archive format
        } catch (Throwable e) {
            logger.accept("  " + Messages.get("scan.unpackFailed", file.getFileName(), e.getMessage()));
            return false;
        } finally {
            // Releases the file when a decompressor or archive reader could not be created.
            if (in != null) try { in.close(); } catch (IOException ignored) { /* already closed */ }
        }
    }

    private static String detectCompression(BufferedInputStream in, String name) {
        try {
            return CompressorStreamFactory.detect(in);
        } catch (Exception tooSmallOrUnknown) {
            // Signature not recognized: fall back to the file extension.
            if (name.endsWith(".br")) return CompressorStreamFactory.BROTLI;
            if (name.endsWith(".lzma") || name.endsWith(".tlz")) return CompressorStreamFactory.LZMA;
            if (name.endsWith(".lz4")) return CompressorStreamFactory.LZ4_FRAMED;
            if (name.endsWith(".sz")) return CompressorStreamFactory.SNAPPY_FRAMED;
            if (name.endsWith(".zst") || name.endsWith(".tzst")) return CompressorStreamFactory.ZSTANDARD;
            if (name.endsWith(".z")) return CompressorStreamFactory.Z;
            return null;
        }
    }

    private static String detectArchiveFormat(BufferedInputStream in) {
        try {
            return ArchiveStreamFactory.detect(in);
        } catch (Exception notAnArchive) {
            return null;
        }
    }

    /** Copies every readable non-directory entry of a streamed archive into the destination. */
    private void extractArchiveEntries(ArchiveInputStream<?> ais, Path dest) throws IOException {
        ArchiveEntry entry;
        while ((entry = ais.getNextEntry()) != null) {
            if (!entry.isDirectory() && ais.canReadEntryData(entry)) {
                copyEntryWithTime(ais, dest, entry.getName(), toFileTime(entry.getLastModifiedDate()));
            }
        }
    }

    // ===== Password-protected archives =====

    private PasswordProvider passwordProvider;

    /** Thrown by the format-specific extractors when the archive needs a password or the given one is wrong. */
    private static final class PasswordNeededException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    @FunctionalInterface
    private interface PasswordedExtractor {
        /** @param password null = try unencrypted first; on encryption → {@link PasswordNeededException} */
        void extract(Path archive, Path dest, char[] password) throws IOException, PasswordNeededException;
    }

    /**
     * Runs a password-aware extraction: unencrypted first; on {@link PasswordNeededException} the
     * provider is asked on every round (retries after a wrong password, too). Returns true when the
     * archive was extracted, false when no password was given.
     */
    private boolean retryWithPassword(Path archive, Path dest, PasswordedExtractor extractor) throws IOException {
        char[] password = null;
        while (true) {
            try {
                extractor.extract(archive, dest, password);
                return true;
            } catch (PasswordNeededException e) {
                boolean retry = password != null;
                password = askPassword(archive, retry);
                if (password == null) {
                    logger.accept("  " + Messages.get(retry ? "scan.badPassword" : "scan.noPassword",
                            archive.getFileName()));
                    deleteContents(dest); // discard a partial extraction from the failed attempt
                    return false;
                }
                deleteContents(dest); // wrong password may have left partial entries behind
            }
        }
    }

    private char[] askPassword(Path archive, boolean afterFailedAttempt) {
        if (passwordProvider == null) return null;
        char[] pw = passwordProvider.ask(archive, afterFailedAttempt);
        return pw == null || pw.length == 0 ? null : pw;
    }

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Removes stale extraction temp dirs ({@code attic-scan-*} under the system temp dir, last
     * modified more than 24h ago).
     */
    public static void cleanupTempDirs() {
        Path temp = Path.of(System.getProperty("java.io.tmpdir"));
        long cutoff = System.currentTimeMillis() - DAY_MILLIS;
        try (Stream<Path> entries = Files.list(temp)) {
            entries.filter(p -> p.getFileName().toString().startsWith("attic-scan-"))
                    .filter(p -> isOldScanDir(p, cutoff))
                    .forEach(p -> new ScanResult(List.of(), p).cleanup());
        } catch (IOException | RuntimeException ignored) {
            // best effort - never crash the app over leftover temp files
        }
    }

    private static boolean isOldScanDir(Path p, long cutoffMillis) {
        try {
            return Files.isDirectory(p) && Files.getLastModifiedTime(p).toMillis() < cutoffMillis;
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** Deletes a directory's contents, keeps the directory itself. */
    private static void deleteContents(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder())
                    .filter(p -> !p.equals(dir))
                    .forEach(p -> {
                        try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                    });
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private void extractZip(Path archive, Path dest, char[] password) throws IOException, PasswordNeededException {
        boolean encrypted = false;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            encrypted = zip.isEncrypted();
            if (encrypted) {
                if (password == null) throw new PasswordNeededException();
                zip.setPassword(password);
            }
            for (FileHeader header : zip.getFileHeaders()) {
                if (header.isDirectory()) continue;
                try (InputStream in = zip.getInputStream(header)) {
                    copyEntryWithTime(in, dest, header.getFileName(), FileTime.fromMillis(header.getLastModifiedTimeEpoch()));
                }
            }
        } catch (ZipException e) {
            // A failure on an encrypted archive with a supplied password is treated as a wrong password.
            if (encrypted && password != null) throw new PasswordNeededException();
            throw new IOException(e.getMessage(), e);
        }
    }

    private void extractSevenZ(Path archive, Path dest, char[] password) throws IOException, PasswordNeededException {
        SevenZFile.Builder builder = SevenZFile.builder().setPath(archive);
        if (password != null) builder.setPassword(password);
        try (SevenZFile sevenZ = builder.get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZ.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // SevenZFile streams the current entry through read(), so it can only be
                // copied entry by entry while the iteration advances.
                copyEntryWithTime(new SevenZInputStream(sevenZ), dest, entry.getName(),
                        entry.getHasLastModifiedDate() ? toFileTime(entry.getLastModifiedDate()) : null);
            }
        } catch (PasswordRequiredException e) {
            throw new PasswordNeededException();
        } catch (IOException | RuntimeException e) {
            // With a password supplied, any failure is treated as a wrong password so the caller asks
            // again; otherwise the error is passed on.
            if (password != null) throw new PasswordNeededException();
            throw e;
        }
    }

    /** Process-wide switch for RAR extraction via the external unrar.exe tool. */
    static boolean useExternalUnrar = true;

    private static Path unrarPath; // extracted once to the temp dir, reused while it exists

    private void extractRar(Path archive, Path dest, char[] password) throws IOException, PasswordNeededException {
        Path unrar = useExternalUnrar ? getUnrarExecutable() : null;
        if (unrar != null) {
            extractRarExternal(unrar, archive, dest, password);
        } else {
            extractRarJunrar(archive, dest, password);
        }
    }

    /**
     * Copies the unrar.exe that ships in the classpath once to a temp file (deleted on JVM exit).
     * Returns null where it cannot be used (missing resource, non-Windows runtime) — callers then
     * take the junrar fallback.
     */
    private static synchronized Path getUnrarExecutable() {
        if (unrarPath != null && Files.exists(unrarPath)) return unrarPath;
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return null;
        try (InputStream in = ArchiveExpander.class.getResourceAsStream("/com/lansarex/core/tools/unrar.exe")) {
            if (in == null) return null;
            Path exe = Files.createTempFile("lansarex-unrar-", ".exe");
            Files.copy(in, exe, StandardCopyOption.REPLACE_EXISTING);
            exe.toFile().deleteOnExit();
            unrarPath = exe;
            return exe;
        } catch (Exception extractFailed) {
            return null;
        }
    }

    /**
     * Extraction via unrar.exe: {@code unrar x -o+ -y -p[-] -idq archive dest} with a trailing
     * separator on the dest path. Exit codes: 0 = ok, 11 (or "password" in the output) = password
     * wrong/missing, anything else = error.
     */
    private void extractRarExternal(Path unrar, Path archive, Path dest, char[] password)
            throws IOException, PasswordNeededException {
        List<String> command = new ArrayList<>();
        command.add(unrar.toString());
        command.add("x");
        command.add("-o+");
        command.add("-y");
        // -p- = "no password" (fail fast instead of an interactive prompt on encrypted archives);
        // a bare -p reads the password from standard input, keeping it out of the process list
        command.add(password == null ? "-p-" : "-p");
        command.add("-idq");
        command.add(archive.toString());
        command.add(dest.toString() + File.separator);

        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ArchiveScanner.sendPassword(process, password);
        // stdout and stderr are merged (redirectErrorStream); read them for diagnostics.
        String output;
        try (InputStream out = process.getInputStream()) {
            output = new String(out.readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
        }

        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("rar: interrupted");
        }

        if (exit == 0) {
            checkExtractedSize(dest);
            return;
        }
        if (exit == 11 || output.toLowerCase(Locale.ROOT).contains("password")) {
            throw new PasswordNeededException();
        }
        throw new IOException("rar: " + (output.isBlank() ? "unrar exit " + exit : output));
    }

    /** Fallback extraction via the embedded junrar (when the unrar.exe tool is unavailable). */
    private void extractRarJunrar(Path archive, Path dest, char[] password) throws IOException, PasswordNeededException {
        try (Archive rar = password == null
                ? new Archive(archive.toFile())
                : new Archive(archive.toFile(), new String(password))) {
            if (rar.isEncrypted() && password == null) throw new PasswordNeededException();
            com.github.junrar.rarfile.FileHeader header;
            while ((header = rar.nextFileHeader()) != null) {
                if (header.isDirectory()) continue;
                if (header.isEncrypted() && password == null) throw new PasswordNeededException();
                Path out = resolveEntry(dest, header.getFileName());
                if (out == null) continue;
                Files.createDirectories(out.getParent());
                if (!consumeBudget(1)) break; // entry budget exhausted: stop (bytes get capped below)
                try (OutputStream os = Files.newOutputStream(out)) {
                    rar.extractFile(header, new SizeLimitedOutputStream(os));
                } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
                setModifiedTime(out, toFileTime(header.getMTime()));
            }
        } catch (PasswordNeededException e) {
            throw e;
        } catch (Exception e) {
            String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            if (password != null || msg.contains("password") || msg.contains("encrypt")) {
                throw new PasswordNeededException();
            }
            throw new IOException("rar: " + e.getMessage(), e);
        }
    }

    /** External tool extractions bypass the stream copy, so enforce the size cap on the written files. */
    private void checkExtractedSize(Path dest) throws IOException {
        try (Stream<Path> walk = Files.walk(dest)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                if (!consumeBudget(1)) return;
                totalBytes += Files.size(p);
                if (totalBytes > MAX_TOTAL_BYTES) throw new IOException("extraction exceeds size cap");
            }
        }
    }

    /** Copies an entry without a known modification time. */
    private void copyEntry(InputStream in, Path dest, String entryName) throws IOException {
        copyEntryWithTime(in, dest, entryName, null);
    }

    /** Copies a single entry stream to a safe target path, enforcing the size budget, then stamps
     *  the entry's original modification time ({@code null} = leave the extraction time). */
    private void copyEntryWithTime(InputStream in, Path dest, String entryName, FileTime lastModified) throws IOException {
        Path out = resolveEntry(dest, entryName);
        if (out == null) return; // path traversal attempt – skip
        if (!consumeBudget(1)) return;
        Files.createDirectories(out.getParent());
        byte[] buffer = new byte[64 * 1024];
        try (OutputStream os = Files.newOutputStream(out)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                totalBytes += n;
                if (totalBytes > MAX_TOTAL_BYTES) throw new IOException("extraction exceeds size cap");
                os.write(buffer, 0, n);
            }
        }
        setModifiedTime(out, lastModified);
    }

    /** Best effort: the import must not fail over a missing/unsupported timestamp. */
    private static void setModifiedTime(Path file, FileTime lastModified) {
        if (lastModified != null) {
            try {
                Files.setLastModifiedTime(file, lastModified);
            } catch (IOException ignored) {
            }
        }
    }

    private static FileTime toFileTime(Date date) {
        return date == null ? null : FileTime.fromMillis(date.getTime());
    }

    /** Resolves an archive entry name against the destination; null for traversal/absolute attempts. */
    private static Path resolveEntry(Path dest, String entryName) {
        Path out = dest.resolve(entryName.replace('\\', '/')).normalize();
        return out.startsWith(dest.normalize()) ? out : null;
    }

    /** @return false when the entry budget is exhausted (the underlying stream must then not be used further) */
    private boolean consumeBudget(int entries) {
        entryCount += entries;
        return entryCount <= MAX_ENTRIES;
    }

    private Path createTempDir(Path archive) throws IOException {
        if (tempRoot == null) {
            tempRoot = Files.createTempDirectory("attic-scan-");
        }
        return Files.createTempDirectory(tempRoot, sanitize(archive.getFileName().toString()) + "-");
    }

    private static String sanitize(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String stripCompressionSuffix(String name) {
        String[] suffixes = {".gz", ".bz2", ".xz", ".zst", ".lz4", ".lzma", ".z", ".br", ".sz"};
        String fileName = Path.of(name).getFileName().toString();
        for (String suffix : suffixes) {
            if (fileName.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                return fileName.substring(0, fileName.length() - suffix.length());
            }
        }
        return fileName.isEmpty() ? "content" : fileName;
    }

    private static BufferedInputStream openBuffered(Path path) throws IOException {
        return new BufferedInputStream(Files.newInputStream(path));
    }

    /** Adapts a {@link SevenZFile} (read()-based) to an InputStream stream copy. */
    private static final class SevenZInputStream extends InputStream {
        private final SevenZFile sevenZFile;

        SevenZInputStream(SevenZFile sevenZFile) {
            this.sevenZFile = sevenZFile;
        }

        @Override
        public int read() throws IOException {
            return sevenZFile.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return sevenZFile.read(b, off, len);
        }
    }

    /** Counts every byte written through junrar against the extraction size budget. */
    private final class SizeLimitedOutputStream extends OutputStream {
        private final OutputStream delegate;

        SizeLimitedOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            countBytes(1);
            delegate.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            countBytes(len);
            delegate.write(b, off, len);
        }

        private void countBytes(int bytes) throws IOException {
            totalBytes += bytes;
            if (totalBytes > MAX_TOTAL_BYTES) throw new IOException("extraction exceeds size cap");
        }
    }
}
