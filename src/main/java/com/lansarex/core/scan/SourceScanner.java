package com.lansarex.core.scan;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Resolves a set of dropped paths into a flat list of files to feed the ingest engine, <b>unpacking any
 * compressed containers</b> along the way — nested archives are extracted recursively up to
 * {@link #MAX_DEPTH} levels. Each unpacked archive gets its own temp directory, and entries keep their
 * folder structure inside it.
 *
 * <p>Handles a wide range via Apache Commons Compress (zip, tar, cpio, 7z, ar, arj, compressor-wrapped tars
 * and bare compressed streams) plus pure-Java {@code junrar} for RAR.
 *
 * <p><b>Safety against zip bombs / malicious archives:</b> extraction depth is capped, the total number of
 * extracted files is capped, total extracted bytes are capped as they stream, and entry paths are confined
 * to their unpack directory (zip-slip protected). An archive that fails to extract is kept as a plain file.
 *
 * <p>Removes its temp directories via {@link Scan#cleanup()} once ingest is done.
 */
public final class SourceScanner {

    private static final int MAX_DEPTH = 8;                                 // nesting depth of unpacked archives
    private static final long MAX_TOTAL_BYTES = 8L * 1024 * 1024 * 1024;    // 8 GiB extracted in total
    private static final int MAX_FILES = 200_000;                           // entry-count zip-bomb guard
    private static final int COPY_CHUNK_BYTES = 64 * 1024;                  // stream-copy buffer size

    /** Returns true for files the ingest engine consumes directly (so they are never unpacked). */
    private final Predicate<Path> handledDirectly;
    private final Consumer<String> log;

    /** The result: resolved files plus the temp dir holding anything extracted (null if none). */
    public record Scan(List<Path> files, Path tempRoot) {
        /** Deletes the extraction directory. Safe to call when nothing was unpacked. */
        public void cleanup() {
            if (tempRoot == null) {
                return;
            }
            try (Stream<Path> walk = Files.walk(tempRoot)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                        // best effort
                    }
                });
            } catch (IOException ignored) {
                // best effort
            }
        }
    }

    /**
     * @param handledDirectly files matching this are passed through untouched rather than unpacked
     *                        (may be {@code null}).
     * @param log             optional activity sink (may be {@code null}).
     */
    public SourceScanner(Predicate<Path> handledDirectly, Consumer<String> log) {
        this.handledDirectly = handledDirectly != null ? handledDirectly : p -> false;
        this.log = log != null ? log : s -> { };
    }

    /** Resolves {@code sources} (files or directories) to loose files. */
    public Scan resolve(List<Path> sources) throws IOException {
        List<Path> out = new ArrayList<>();
        for (Path source : sources) {
            walk(source, out, 0);
        }
        return new Scan(out, tempRoot); // tempRoot is read after the walk, so nested extractions count
    }

    private void walk(Path path, List<Path> out, int depth) throws IOException {
        if (Files.isDirectory(path)) {
            try (Stream<Path> list = Files.walk(path)) {
                for (Path p : (Iterable<Path>) list.filter(Files::isRegularFile)::iterator) {
                    resolveFile(p, out, depth);
                }
            }
        } else if (Files.isRegularFile(path)) {
            resolveFile(path, out, depth);
        }
    }

    private void resolveFile(Path file, List<Path> out, int depth) throws IOException {
        if (handledDirectly.test(file)) {
            out.add(file);
            return;
        }
        if (depth < MAX_DEPTH && looksLikeContainer(file)) {
            log.accept("Unpacking " + file.getFileName());
            Path dir = extractDir(file);
            if (extract(file, dir)) {
                walk(dir, out, depth + 1); // recurse: the extracted files may be more containers
                return;
            }
        }
        out.add(file);
    }

    private static final String[] CONTAINER_EXT = { ".zip", ".7z", ".rar", ".tar", ".pax", ".gz", ".tgz",
            ".bz2", ".tbz2", ".tbz", ".xz", ".txz", ".zst", ".tzst", ".lz4", ".lzma", ".tlz", ".z", ".br",
            ".sz", ".cpio", ".cpgz", ".ar", ".a", ".deb", ".arj", ".jar" };

    /** Cheap extension gate; magic-byte detection in {@link #extract} is the authority. */
    private static boolean looksLikeContainer(Path file) {
        String n = file.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String ext : CONTAINER_EXT) {
            if (n.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unpacks {@code file} into {@code dir}, detecting the format from content. Returns false if it couldn't
     * be extracted (wrong guess or failure), so the caller keeps it as a plain file.
     */
    private boolean extract(Path file, Path dir) {
        String n = file.getFileName().toString().toLowerCase(Locale.ROOT);
        // 7z and rar get their own readers; everything else goes through stream detection.
        BufferedInputStream in = null;
        try {
            if (n.endsWith(".7z")) {
                extractSevenZ(file, dir);
                return true;
            }
            if (n.endsWith(".rar")) {
                extractRar(file, dir);
                return true;
            }
            in = openBuffered(file);
            String comp = detectCompressor(in, n);
            InputStream s = comp != null ? new CompressorStreamFactory().createCompressorInputStream(comp, in) : in;
            BufferedInputStream buffered = new BufferedInputStream(s);
            String arch = detectArchive(buffered);
            if (arch != null) {
                try (ArchiveInputStream<?> ain = new ArchiveStreamFactory().createArchiveInputStream(arch, buffered)) {
                    extractArchiveStream(ain, dir);
                }
                return true;
            }
            if (comp == null) {
                buffered.close();
                return false; // not a container — keep the file as-is
            }
            // bare compressed single file (e.g. plain.txt.gz) -> one stream-copied entry, mtime from the .gz
            try (InputStream ignored = buffered) {
                writeEntry(buffered, dir, stripCompExt(file.getFileName().toString()), Files.getLastModifiedTime(file));
            }
            return true;
        } catch (Throwable e) {
            log.accept("  ! couldn't unpack " + file.getFileName() + " \u2014 " + e.getMessage());
            return false;
        } finally {
            // Releases the file when a decompressor or archive reader could not be created.
            if (in != null) try { in.close(); } catch (IOException ignored) { /* already closed */ }
        }
    }

    /** Detects a compressor-wrapped stream by magic bytes, falling back to the extension when detection
     *  fails (brotli, for one, has no signature). */
    private static String detectCompressor(BufferedInputStream in, String name) {
        try {
            return CompressorStreamFactory.detect(in);
        } catch (Exception e) {
            if (name.endsWith(".br")) {
                return CompressorStreamFactory.BROTLI;
            }
            if (name.endsWith(".lzma") || name.endsWith(".tlz")) {
                return CompressorStreamFactory.LZMA;
            }
            if (name.endsWith(".lz4")) {
                return CompressorStreamFactory.LZ4_FRAMED;
            }
            if (name.endsWith(".sz")) {
                return CompressorStreamFactory.SNAPPY_FRAMED;
            }
            if (name.endsWith(".zst") || name.endsWith(".tzst")) {
                return CompressorStreamFactory.ZSTANDARD;
            }
            if (name.endsWith(".z")) {
                return CompressorStreamFactory.Z;
            }
            return null; // not recognized as compressed at all
        }
    }

    /** Detects an archive format by magic bytes, or null if {@code in} isn't one.
     *  {@code detect} requires a mark-supported stream and raises on anything it doesn't recognize, so a
     *  failure here just means "not an archive" rather than an error. */
    private static String detectArchive(BufferedInputStream in) {
        try {
            return ArchiveStreamFactory.detect(in);
        } catch (Exception e) {
            return null; // not an archive we can detect — treat as a plain file
        }
    }

    /** Extracts every readable, non-directory entry of a detected archive stream. */
    private void extractArchiveStream(ArchiveInputStream<?> ain, Path dir) throws IOException {
        ArchiveEntry e;
        while ((e = ain.getNextEntry()) != null) {
            if (!e.isDirectory() && ain.canReadEntryData(e)) {
                writeEntry(ain, dir, e.getName(), toFileTime(e.getLastModifiedDate()));
            }
        }
    }

    /** Extracts a 7z archive, preserving per-entry modification times. */
    private void extractSevenZ(Path file, Path dir) throws IOException {
        try (SevenZFile sz = SevenZFile.builder().setPath(file).get()) {
            SevenZArchiveEntry e;
            while ((e = sz.getNextEntry()) != null) {
                if (!e.isDirectory()) {
                    FileTime mt = e.getHasLastModifiedDate() ? toFileTime(e.getLastModifiedDate()) : null;
                    writeEntry(new SevenZEntryStream(sz), dir, e.getName(), mt);
                }
            }
        }
    }

    /** Extracts a RAR archive via the pure-Java junrar reader. */
    private void extractRar(Path file, Path dir) throws IOException {
        try (Archive archive = new Archive(file.toFile())) {
            FileHeader h;
            while ((h = archive.nextFileHeader()) != null) {
                if (h.isDirectory()) {
                    continue;
                }
                String name = h.getFileName();
                Path target = safeTarget(dir, name);
                if (target == null) {
                    continue; // path traversal guard
                }
                Files.createDirectories(target.getParent());
                if (!accountFor(1)) {
                    return; // entry-count guard
                }
                try (OutputStream os = Files.newOutputStream(target)) {
                    archive.extractFile(h, new CountingOutputStream(os)); // streams into the file
                } catch (Exception ex) {
                    throw new IOException(ex.getMessage(), ex);
                }
                applyMtime(target, toFileTime(h.getMTime()));
            }
        } catch (Exception e) {
            throw new IOException("rar: " + e.getMessage(), e);
        }
    }

    private void writeEntry(InputStream in, Path dir, String entryName) throws IOException {
        writeEntry(in, dir, entryName, null);
    }

    /**
     * Stream-copies {@code in} to disk under {@code dir} (entry-count guard, cumulative size cap,
     * zip-slip protection, mtime restoration).
     */
    private void writeEntry(InputStream in, Path dir, String entryName, FileTime mtime) throws IOException {
        Path target = safeTarget(dir, entryName);
        if (target == null) {
            return; // path traversal guard
        }
        if (!accountFor(1)) {
            return; // entry-count guard
        }
        Files.createDirectories(target.getParent());
        byte[] buf = new byte[COPY_CHUNK_BYTES];
        try (OutputStream os = Files.newOutputStream(target)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                totalBytes += n;
                if (totalBytes > MAX_TOTAL_BYTES) {
                    throw new IOException("extraction exceeds size cap");
                }
                os.write(buf, 0, n);
            }
        }
        applyMtime(target, mtime);
    }

    private static void applyMtime(Path target, FileTime mtime) {
        if (mtime != null) {
            try {
                Files.setLastModifiedTime(target, mtime);
            } catch (IOException ignored) {
                // best effort — leave today's mtime
            }
        }
    }

    private static FileTime toFileTime(Date d) {
        return d == null ? null : FileTime.fromMillis(d.getTime());
    }

    /** Zip-slip guard: resolves {@code entryName} under {@code dir} or returns null if it escapes. */
    private static Path safeTarget(Path dir, String entryName) {
        String clean = entryName.replace('\\', '/');
        Path target = dir.resolve(clean).normalize();
        return target.startsWith(dir.normalize()) ? target : null;
    }

    /** Adds {@code files} to the running entry count; false once the count exceeds {@link #MAX_FILES}. */
    private boolean accountFor(int files) {
        fileCount += files;
        return fileCount <= MAX_FILES;
    }

    private long totalBytes;

    private int fileCount;

    private Path tempRoot;

    private Path extractDir(Path archive) throws IOException {
        if (tempRoot == null) {
            tempRoot = Files.createTempDirectory("attic-scan-");
        }
        return Files.createTempDirectory(tempRoot, safeName(archive.getFileName().toString()) + "-");
    }

    private static String safeName(String n) {
        return n.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** "plain.txt.gz" → "plain.txt"; falls back to "content" for an empty name. */
    private static String stripCompExt(String name) {
        String base = Path.of(name).getFileName().toString();
        for (String ext : new String[] { ".gz", ".bz2", ".xz", ".zst", ".lz4", ".lzma", ".z", ".br", ".sz" }) {
            if (base.toLowerCase(Locale.ROOT).endsWith(ext)) {
                return base.substring(0, base.length() - ext.length());
            }
        }
        return base.isEmpty() ? "content" : base;
    }

    private static BufferedInputStream openBuffered(Path file) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file));
    }

    /** Reads one 7z entry's content via {@link SevenZFile#read}, which streams the current entry. */
    private static final class SevenZEntryStream extends InputStream {
        private final SevenZFile file;

        SevenZEntryStream(SevenZFile file) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            return file.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return file.read(b, off, len);
        }
    }

    /**
     * Enforces the cumulative extracted-size cap against writers that don't go through
     * {@link #writeEntry} — namely {@link #extractRar}, which streams each file straight to disk via
     * {@code archive.extractFile(header, stream)}.
     */
    private final class CountingOutputStream extends OutputStream {
        private final OutputStream delegate;

        CountingOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            bump(1);
            delegate.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            bump(len);
            delegate.write(b, off, len);
        }

        private void bump(int n) throws IOException {
            totalBytes += n;
            if (totalBytes > MAX_TOTAL_BYTES) throw new IOException("extraction exceeds size cap");
        }
    }
}
