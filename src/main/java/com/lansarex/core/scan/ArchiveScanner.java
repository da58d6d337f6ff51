/*
 * Collects the regular files below a list of input paths and unpacks archive files, chosen by
 * extension, into a temporary tree that is then scanned the same way, up to eight levels deep. ZIP
 * goes through zip4j, 7z through Commons Compress, RAR through an unrar binary or junrar, and
 * other formats through Commons Compress magic-byte detection. tryUnpack sets per-archive flags
 * and entry counters, and processFile reads them straight after the call, so one instance serves
 * one scan at a time. Byte and entry budgets add up over the whole run. The getters report skips
 * and per-archive outcomes, and the caller removes the tree through ScanResult.deleteTempDir.
 */
package com.lansarex.core.scan;

import com.github.junrar.Archive;
import com.lansarex.core.i18n.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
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

public final class ArchiveScanner {

   /**
    * processFile unpacks only while depth is below this. Top-level inputs have depth 0, so an
    * archive found at depth 8 is listed in depthLimitedArchives and kept as a plain file.
    */
   private static final int MAX_DEPTH           = 8;               // зашита архива за архив
   /**
    * 8L << 30 is 8 × 2^30 = 8,589,934,592 bytes. bytesWritten is never reset, so the cap covers
    * every archive this instance unpacks, not each archive alone.
    */
   private static final long MAX_TOTAL_BYTES    = 8L << 30;        // иначе е zip bomb
   /**
    * Checked by chargeBudget against entriesProcessed, which also adds up over the whole run and
    * is never reset.
    */
   private static final int MAX_ENTRIES         = 200_000;
   /**
    * recordSkip logs the first 20 skips one by one and logs one extra "more skipped" message at
    * the 21st. After that it stays silent, but the counters keep growing.
    */
   private static final int MAX_SKIPS_REPORTED  = 20;

   /**
    * Files accepted by this predicate go to the output unchanged, even when they are archives.
    */
   private final Predicate<Path> leaveAlone;
   private final Consumer<String> log;

   /**
    * Created lazily by the first createWorkDir. It stays null when no archive is unpacked, and
    * then ScanResult.tempDir is null too.
    */
   private Path tempRoot;
   private long bytesWritten;
   private int entriesProcessed;
   private int skippedFolders;

   /**
    * Extracted files are listed by their paths under tempDir, so those entries point at nothing
    * once deleteTempDir has run.
    */
   public record ScanResult(List<Path> files, Path tempDir) {
      /**
       * Recursively deletes the temporary extraction tree, including itself.
       */
      public void deleteTempDir() {
         if (tempDir == null) return;
         // Reverse order of the paths puts every child before its parent, so each directory is
         // already empty when its turn to be deleted comes. A failure on one path is ignored and
         // the walk goes on.
         try (Stream<Path> walk = Files.walk(tempDir)) {
            walk.sorted(Comparator.reverseOrder())
                  .forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) {} });
         } catch (CancelledException ce) {
            // This catch sits before the broad RuntimeException catch so that a cancellation is
            // passed on instead of swallowed. The same pattern recurs throughout the class.
            throw ce;
         } catch (IOException | RuntimeException ignored) { /* best-effort cleanup */ }
      }
   }

   /**
    * Only top-level .zip archives that unpacked land here, keyed by absolute normalized path, in
    * the order they were handled.
    */
   private final Map<Path, Path> unpackedDirs = new LinkedHashMap<>();

   /**
    * tryUnpack resets these for every archive, nested ones included. processFile must read them
    * before it recurses into the extracted tree, because the recursion overwrites them.
    */
   private boolean zipSucceeded, locked, failed;

   /** Outcome for a top-level archive that was not unpacked as ZIP. */
   public enum StatusKind {
      /** Encrypted, and no usable password was given. */
      LOCKED,
      /** Unpacked, but not as a ZIP; the content directory holds the extracted tree. */
      NOT_ZIP,
      /** Unpacking failed. */
      FAILED
   }

   public record ExtractStatus(StatusKind status, Path content) { }

   /**
    * Only depth-0 archives that did not go into unpackedDirs are recorded here.
    */
   private final Map<Path, ExtractStatus> statuses = new LinkedHashMap<>();

   /**
    * How far we got with opening an archive.
    * <ul>
    *    <li>{@link #OPENED} - the contents were extracted.</li>
    *    <li>{@link #LOCKED} - encrypted, and no usable password was given.</li>
    *    <li>{@link #FAILED} - unpacking failed.</li>
    * </ul>
   */
   public enum OpenState { OPENED, LOCKED, FAILED }

   /**
    * Unpacking outcome for everything we attempted in one run (top-level and nested).
    *
    * @param complete true when the entry count is known and every entry was extracted.
    * @param entries number of entries seen, -1 if unknown.
    * @param expected number of entries extracted, -1 if unknown.
    * @param corrupt true when the archive file itself could not be read.
    */
   public record OpenResult(OpenState state, Path content, boolean complete,
                            int entries, int expected, boolean corrupt) {
      /** Without entry counts. */
      public OpenResult(OpenState state, Path content, boolean complete) {
         // -1 marks both counts as unknown, and corrupt stays false.
         this(state, content, complete, -1, -1, false);
      }
   }
   /**
    * Holds an entry for every archive attempted at any depth. When the same absolute path is
    * handled twice, the later result replaces the earlier one.
    */
   private final Map<Path, OpenResult> openResults = new LinkedHashMap<>();

   /**
    * Entries seen and entries written for the current archive;
    * entriesUnknown when the count could not be verified.
    */
   private int expectedEntries, extractedEntries;
   /**
    * Only extractRarCli sets this, when the unrar listing cannot be counted.
    */
   private boolean entriesUnknown;

   public ArchiveScanner(Predicate<Path> leaveAlone, Consumer<String> log) {
      // A null predicate is replaced by one that never matches, so every file is eligible for
      // unpacking.
      this.leaveAlone = leaveAlone == null ? p -> false : leaveAlone;
      this.log = log == null ? msg -> { } : log;
   }

   /**
    * Optional external signal to stop the scan.
    * When it returns "true", the scan ends as soon as possible.
    */
   private BooleanSupplier cancelCheck = () -> false;
   /**
    * scan sets this when a CancelledException reaches it and clears it at the start of each scan.
    */
   private boolean stopped;

   public ArchiveScanner setCancelCheck(BooleanSupplier cancelCheck) {
      this.cancelCheck = cancelCheck == null ? () -> false : cancelCheck;
      return this;
   }

   public boolean isStopped() { return stopped; }
   static final class CancelledException extends RuntimeException {
      private static final long serialVersionUID = 1L;
      /**
       * The four-argument super call turns off suppression and the stack trace, so the exception
       * is cheap to throw. It carries no cause.
       */
      CancelledException() { super("stopped", null, false, false); }
   }

   /**
    * Asks for an archive password. retry is true after a wrong password.
    * May return {@code null} / empty when the user gave up.
    */
   @FunctionalInterface
   public interface PasswordProvider {
      /**
       * retry is false on the first request for an archive and true after a password was tried and
       * rejected.
       */
      char[] ask(Path zip, boolean retry);
   }

   private void throwIfCancelled() {
      // Called for each visited file, each file processed, each 64 KiB copied and each
      // SizeCapStream write, so a stop takes effect within one of those steps.
      if (cancelCheck.getAsBoolean()) throw new CancelledException();
   }

   /**
    * Notified synchronously about each regular file found while directories are walked.
    */
   private Consumer<Path> fileListener = path -> { };

   public ArchiveScanner setFileListener(Consumer<Path> listener) {
      this.fileListener = listener == null ? path -> { } : listener;
      return this;
   }

   /** Scans all input paths and returns the files found. */
   public ScanResult scan(List<Path> inputs) throws IOException {
      // A single list is shared through the whole recursion, so nested archive contents appear in
      // the order they were reached.
      List<Path> files = new ArrayList<>();
      stopped = false;
      try {
         for (Path in : inputs) {
            scanPath(in, files, 0);
         }
      } catch (CancelledException ce) {
         stopped = true;
      }
      // tempRoot is null when no archive was unpacked.
      return new ScanResult(files, tempRoot);
   }

   /**
    * A path that is neither a directory nor a regular file, such as a missing one, is ignored
    * without being recorded as skipped.
    */
   private void scanPath(Path path, List<Path> out, int depth) throws IOException {
      if (Files.isDirectory(path)) {
         List<Path> regulars = new ArrayList<>();
         Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
               // System and trash directories go to skippedSystemDirs only. They are not counted
               // in skippedPaths or the skip totals.
               if (isSystemDir(dir)) {
                  skippedSystemDirs.add(dir.toAbsolutePath().normalize());
                  return FileVisitResult.SKIP_SUBTREE;
               }
               return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
               // A CancelledException thrown inside the visitor propagates out of walkFileTree and
               // ends the walk.
               throwIfCancelled();
               // walkFileTree does not follow links here, so a symbolic link arrives with the
               // link's own attributes and is not treated as a regular file.
               if (attrs.isRegularFile()) {
                  // The listener hears of each file when it is found, before any unpacking. It
                  // also hears of the files inside extracted trees when those trees are walked.
                  fileListener.accept(file);
                  regulars.add(file);
               }
               return FileVisitResult.CONTINUE;
            }

            /*
             * Per file problem (another process is reading it, permission) doesn't force abort whole directory traversal.
             */
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
               recordSkip(file, exc);
               return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
               // exc is non-null when listing the directory failed partway. Whatever was visited
               // before the failure is kept.
               if (exc != null) recordSkip(dir, exc);
               return FileVisitResult.CONTINUE;
            }
         });
         // Sorted by path string
         regulars.sort(Comparator.comparing(Path::toString));
         // The walk only gathers names, and processing starts afterwards in sorted order, so
         // results are repeatable. A failure on one file is recorded as a skip and the rest of the
         // directory goes on.
         for (Path f : regulars) {
            throwIfCancelled();
            try {
               processFile(f, out, depth);
            } catch (CancelledException ce) {
               throw ce;
            } catch (IOException | RuntimeException ex) {
               recordSkip(f, ex);
            }
         }
      } else if (Files.isRegularFile(path)) {
         // Unlike the directory branch, errors here are not caught, so a failing top-level file
         // reaches the caller of scan.
         processFile(path, out, depth);
      }
   }

   /** System and trash directories that the scan skips. */
   private static boolean isSystemDir(Path dir) {
      // A filesystem root has no file name, so it is never treated as a system directory.
      Path name = dir.getFileName();
      if (name == null) return false;
      // Locale.ROOT keeps the comparison independent of the default locale. For example,
      // ".Trash-1000" lowercases to ".trash-1000" and matches the ".trash-" prefix in the default
      // branch.
      return switch (name.toString().toLowerCase(Locale.ROOT)) {
         case "$recycle.bin", "$winreagent", "$sysreset", "system volume information", "config.msi", ".trash" -> true;
         default -> name.toString().toLowerCase(Locale.ROOT).startsWith(".trash-");
      };
   }

   private final List<Path> skippedSystemDirs = new ArrayList<>();
   private final List<Path> skippedPaths = new ArrayList<>();
   private int skippedFiles;
   private final List<Path> depthLimitedArchives = new ArrayList<>();

   /** Records a skipped item and logs it, up to a limit. */
   private void recordSkip(Path path, Exception reason) {
      skippedPaths.add(path.toAbsolutePath().normalize());
      // The folder-or-file decision is made by probing the path at record time.
      boolean isDir = Files.isDirectory(path);
      if (isDir) skippedFolders++; else skippedFiles++;
      int total = skippedFolders + skippedFiles;
      // With 25 skips, items 1 to 20 are logged, item 21 logs the "more" message, and items 22 to
      // 25 are only counted.
      if (total <= MAX_SKIPS_REPORTED) {
         String cause = reason instanceof AccessDeniedException ? Messages.get("scan.permissionDenied")
               : reason.getClass().getSimpleName();
         log.accept(Messages.get("scan.skippedItem", Messages.get(isDir ? "scan.folder" : "scan.file"), cause, path));
      } else if (total == MAX_SKIPS_REPORTED + 1) {
         log.accept(Messages.get("scan.moreSkipped"));
      }
   }

   /**
    * Top-level ZIP archives that were unpacked, mapped to their extraction directories.
    */
   public Map<Path, Path> getUnpackedDirs() {
      // These are read-only views, so they reflect archives handled after the call.
      return java.util.Collections.unmodifiableMap(unpackedDirs);
   }

   /** Top-level archives that were not unpacked as ZIP, with the reason. */
   public Map<Path, ExtractStatus> getStatuses() {
      return java.util.Collections.unmodifiableMap(statuses);
   }

   /** Open results for every archive attempted. */
   public Map<Path, OpenResult> getOpenResults() {
      return java.util.Collections.unmodifiableMap(openResults);
   }

   /** How many folders were skipped because they could not be read. */
   public int getSkippedFolderCount() { return skippedFolders; }

   /** Archives that were not unpacked because they are nested too deep. */
   public List<Path> getDepthLimitedArchives() { return java.util.Collections.unmodifiableList(depthLimitedArchives); }

   /** System/trash directories we skipped. */
   public List<Path> getSkippedDirs() { return java.util.Collections.unmodifiableList(skippedSystemDirs); }

   /** All skipped items (files and directories). */
   public List<Path> getSkippedPaths() { return java.util.Collections.unmodifiableList(skippedPaths); }

   /** How many regular files were skipped. */
   public int getSkippedFileCount() { return skippedFiles; }

   /** Total number of skipped items. */
   public int getSkippedTotal() { return skippedFolders + skippedFiles; }

   /** Human-readable summary for the log and GUI; empty string if nothing was skipped. */
   public String getSummary() {
      // The empty-string return is what callers use to mean "nothing was skipped".
      if (getSkippedTotal() == 0) return "";
      String d = skippedFolders == 0 ? null
            : Messages.get(skippedFolders == 1 ? "scan.folders.one" : "scan.folders.many", skippedFolders);
      String f = skippedFiles == 0 ? null
            : Messages.get(skippedFiles == 1 ? "scan.files.one" : "scan.files.many", skippedFiles);
      // With 2 folders and 1 file, d and f are joined by "scan.skipped.and", and that text is
      // wrapped in "scan.skipped.many" because the total is 3.
      String items = d == null ? f : (f == null ? d : Messages.get("scan.skipped.and", d, f));
      return Messages.get(getSkippedTotal() == 1 ? "scan.skipped.one" : "scan.skipped.many", items);
   }

   private void processFile(Path file, List<Path> out, int depth) throws IOException {
      // This is checked first, so such a file is neither unpacked nor reported as depth-limited.
      if (leaveAlone.test(file)) {
         out.add(file);
         return;
      }
      if (depth >= MAX_DEPTH && isArchive(file)) {
         depthLimitedArchives.add(file.toAbsolutePath().normalize());
      }
      if (depth < MAX_DEPTH && isArchive(file)) {
         log.accept(Messages.get("scan.unpacking", file.getFileName()));
         // Every archive gets its own fresh directory, so a retry or a nested archive with the
         // same name never writes into another archive's tree.
         Path dir = createWorkDir(file); // Clean slate per archive, nested and repeated archives cannot collide
         Path absFile = file.toAbsolutePath().normalize();
         // A true result means the archive was handled: it was either opened or found locked. A
         // locked archive's directory has already been emptied by extractWithRetry.
         if (tryUnpack(file, dir)) {
            // complete is true only when the counts are known and equal. For example, 10 entries
            // expected and 9 written gives complete false, with entries 10 and expected 9.
            openResults.put(absFile, locked
                  ? new OpenResult(OpenState.LOCKED, null, false)
                  : new OpenResult(OpenState.OPENED, dir, !entriesUnknown && expectedEntries == extractedEntries,
                           entriesUnknown ? -1 : expectedEntries, entriesUnknown ? -1 : extractedEntries, false));
            // Nested archives are recorded in openResults only.
            if (depth == 0) {
               if (zipSucceeded) unpackedDirs.put(absFile, dir);
               else if (locked) statuses.put(absFile, new ExtractStatus(StatusKind.LOCKED, null));
               else statuses.put(absFile, new ExtractStatus(StatusKind.NOT_ZIP, dir));
            }
            // Returning here means the archive file itself is not added to out, whether it was
            // opened or locked.
            scanPath(dir, out, depth + 1);
            return;
         }
         // A false result without failed means no compressor or archiver was detected. The file is
         // then kept as a plain file and gets no open result. corrupt is true only when not even
         // one byte could be read.
         if (failed) openResults.put(absFile, new OpenResult(OpenState.FAILED, null, false,
               -1, -1, !isReadable(file)));
         if (depth == 0 && failed) statuses.put(absFile, new ExtractStatus(StatusKind.FAILED, null));
      }
      // This is reached for plain files, depth-limited archives and archives that failed or were
      // not recognized.
      out.add(file); // plain files and archives that were not unpacked
   }

   /**
    * Returns whether at least one byte of the file can be read.
    * Cancellation propagates.
    */
   private static boolean isReadable(Path archive) {
      // An empty file makes read return -1 without throwing, so it still counts as readable.
      try (InputStream in = Files.newInputStream(archive)) {
         in.read();
         return true;
      } catch (CancelledException ce) {
         throw ce;
      } catch (IOException | RuntimeException ignored) {
         return false;
      }
   }

   /**
    * isArchive matches these as name suffixes, so ".tar.gz" matches through ".gz", and any name
    * ending in ".a" or ".z" counts as an archive.
    */
   private static final String[] ARCHIVE_EXTENSIONS = {
         ".zip", ".7z", ".rar", ".tar", ".pax", ".gz", ".tgz", ".bz2", ".tbz2", ".tbz", ".xz", ".txz",
         ".zst", ".tzst", ".lz4", ".lzma", ".tlz", ".z", ".br", ".sz", ".cpio", ".cpgz", ".ar", ".a",
         ".deb", ".arj", ".jar"
   };

   private static boolean isArchive(Path file) {
      // Detect extension but without case-sensitive check
      String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
      // Compound extensions (tar.gz, tar.zst, ...) end in a listed suffix too
      for (String ext : ARCHIVE_EXTENSIONS) {
         if (name.endsWith(ext)) return true;
      }
      return false;
   }

   /**
    * Attempts to unpack the archive into {@code dir}. Returns whether it was handled;
    * {@link #zipSucceeded} is set when a ZIP was unpacked, {@link #locked} when a password
    * was needed and not given, and {@link #failed} when unpacking threw.
    */
   private boolean tryUnpack(Path file, Path dir) {
      String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
      // Clearing the flags before each attempt keeps a previous archive's outcome from leaking
      // into this one.
      zipSucceeded = false;
      locked = false;
      failed = false;
      resetCounters();
      BufferedInputStream bis = null;
      try {
         if (name.endsWith(".zip")) {
            // extractWithRetry returns false only when no usable password was given, so a ZIP that
            // was not unpacked is reported as locked.
            zipSucceeded = extractWithRetry(file, dir, this::extractZip);
            locked = !zipSucceeded;
            return true;
         }
         if (name.endsWith(".7z")) {
            // A failed 7z or RAR read that is not about a password escapes as an exception and
            // ends in the catch below, where failed is set.
            locked = !extractWithRetry(file, dir, this::extract7z);
            return true;
         }
         if (name.endsWith(".rar")) {
            locked = !extractWithRetry(file, dir, this::extractRar);
            return true;
         }
         // Other formats: compressor and archiver are detected by magic bytes. A compressed
         // file without an archive inside is extracted as a single file.
         bis = openBuffered(file);
         String compressor = detectCompressor(bis, name);
         InputStream stream = compressor != null ? new CompressorStreamFactory().createCompressorInputStream(compressor, bis) : bis;
         // The decompressing stream may not support mark, and ArchiveStreamFactory.detect needs
         // it, so the stream is buffered again.
         BufferedInputStream buffered = new BufferedInputStream(stream);
         // For "photos.tar.gz", compressor is "gz" and archiver is "tar". For "photo.jpg.gz",
         // compressor is "gz" and archiver is null, so the single-file branch below runs.
         String archiver = detectArchive(buffered);
         if (archiver != null) {
            try (ArchiveInputStream<?> ais = new ArchiveStreamFactory().createArchiveInputStream(archiver, buffered)) {
               extractArchiveStream(ais, dir);
            }
            return true;
         }
         if (compressor != null) {
            try (BufferedInputStream single = buffered) {
               // The lone entry is named after the archive minus its compressor suffix and takes
               // the archive file's own modification time.
               extractEntryWithTime(buffered, dir, archiveBaseName(file.getFileName().toString()), Files.getLastModifiedTime(file));
            }
            return true;
         }
         // Here neither a compressor nor an archiver was found, and processFile keeps the file as
         // a plain one.
         return false;
      } catch (CancelledException ce) {
         throw ce;
      } catch (Throwable e) {
         log.accept("  " + Messages.get("scan.unpackFailed", file.getFileName(), e.getMessage()));
         zipSucceeded = false;
         locked = false;
         failed = true;
         return false;
      } finally {
         // Releases the file on the paths that did not close it, such as a failed decompressor.
         if (bis != null) try { bis.close(); } catch (IOException ignored) { /* already closed */ }
      }
   }

   /** Detects the compressor by magic bytes, falling back to the file name. */
   private static String detectCompressor(BufferedInputStream in, String name) {
      try {
         // This reads ahead and resets, so the stream stays at its start for whatever consumes it
         // next.
         return CompressorStreamFactory.detect(in);
      } catch (CancelledException ce) {
         throw ce;
      } catch (Exception e) {
         // Formats without a detectable signature are chosen by extension
         if (name.endsWith(".br")) return "br";
         if (name.endsWith(".lzma") || name.endsWith(".tlz")) return "lzma";
         if (name.endsWith(".lz4")) return "lz4-framed";
         if (name.endsWith(".sz")) return "snappy-framed";
         if (name.endsWith(".zst") || name.endsWith(".tzst")) return "zstd";
         if (name.endsWith(".z")) return "z";
         return null;
      }
   }

   private static String detectArchive(BufferedInputStream in) {
      try {
         // This returns null when no known archive signature is found, and tryUnpack then treats
         // the stream as compressed-only or unrecognized.
         return ArchiveStreamFactory.detect(in);
      } catch (CancelledException ce) {
         throw ce;
      } catch (Exception e) {
         return null;
      }
   }

   private void extractArchiveStream(ArchiveInputStream<?> in, Path dir) throws IOException {
      ArchiveEntry entry;
      while ((entry = in.getNextEntry()) != null) {
         // Entries whose data cannot be read still count as expected
         if (entry.isDirectory() || !in.canReadEntryData(entry)) {
            if (!entry.isDirectory()) expectedEntries++;
            continue;
         }
         // extractEntryWithTime counts the entry as expected by itself, so it is not counted here
         // as well.
         extractEntryWithTime(in, dir, entry.getName(), toFileTime(entry.getLastModifiedDate()));
      }
   }

   /**
    * Sets who is asked for archive passwords; without a provider no password is used.
    */
   public ArchiveScanner setPasswordProvider(PasswordProvider provider) {
      // A null provider is allowed. Every encrypted archive then ends as locked.
      this.passwordProvider = provider;
      return this;
   }

   /**
    * Thrown by an extractor when a password is missing or wrong;
    * {@link #extractWithRetry} then asks for one and starts over.
    */
   private static final class PasswordNeededException extends Exception {
      /**
       * This is a checked exception, so each extractor must declare it and extractWithRetry is
       * forced to handle it.
       */
      private static final long serialVersionUID = 1L;
   }

   private PasswordProvider passwordProvider;

   /** An extractor that, on password request, throws {@link PasswordNeededException}. */
   @FunctionalInterface
   private interface Extractor {
      /**
       * A null password means the first, password-less attempt.
       */
      void extract(Path archive, Path dir, char[] password) throws IOException, PasswordNeededException;
   }

   /** {@code null}/empty = no password. */
   private char[] askPassword(Path archive, boolean retry) {
      if (passwordProvider == null) return null;
      char[] pwd = passwordProvider.ask(archive, retry);
      // An empty array is treated like null, so an empty password is never tried.
      return pwd == null || pwd.length == 0 ? null : pwd;
   }

   /**
    * Extracts, first without a password; whenever the extractor asks for one, the provider is
    * asked and the whole archive is extracted again into an emptied directory.
    *
    * @return whether the unpacking succeeded (false when no password was given)
    */
   private boolean extractWithRetry(Path archive, Path dir, Extractor extractor) throws IOException {
      // The first attempt never has a password, so an encrypted archive always leads to at least
      // one call to the provider.
      char[] pwd = null;
      for (;;) {
         try {
            // The entry counters restart with each attempt. bytesWritten and entriesProcessed do
            // not, so whatever a rejected attempt wrote stays charged to the budgets.
            resetCounters();
            extractor.extract(archive, dir, pwd);
            return true;
         } catch (PasswordNeededException pne) {
            // A password was already tried when pwd is non-null, so the provider is told this is a
            // retry.
            boolean retry = pwd != null;
            pwd = askPassword(archive, retry);
            if (pwd == null) {
               log.accept("  " + Messages.get(retry ? "scan.badPassword" : "scan.noPassword", archive.getFileName()));
               // The directory is emptied even when giving up, so a locked archive leaves no
               // partial files behind.
               deleteTree(dir);
               return false;
            }
            // There is no attempt limit. The loop ends only on success, on an IOException from the
            // extractor, or when the provider returns null or an empty array.
            deleteTree(dir);
         }
      }
   }

   /**
    * Removes from the temp directory the extraction trees ({@code attic-scan-*})
    * older than one day, left behind by earlier runs.
    */
   public static void cleanupStaleTemp() {
      Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
      // ONE_DAY_MILLIS is 86,400,000 ms, so a directory whose modification time is more than 24
      // hours old is removed.
      long limit = System.currentTimeMillis() - ONE_DAY_MILLIS;
      try (Stream<Path> top = Files.list(tmp)) {
         // The prefix matches the names produced by createTempDirectory("attic-scan-") in
         // createWorkDir.
         top.filter(p -> p.getFileName().toString().startsWith("attic-scan-"))
            .filter(p -> isStaleTempDir(p, limit))
            .forEach(p -> new ScanResult(List.of(), p).deleteTempDir());
      } catch (CancelledException ce) {
         throw ce;
      } catch (IOException | RuntimeException ignored) { /* best-effort */ }
   }

   private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

   private static boolean isStaleTempDir(Path dir, long limit) {
      try {
         // A directory that cannot be read counts as not stale and is left alone.
         return Files.isDirectory(dir) && Files.getLastModifiedTime(dir).toMillis() < limit;
      } catch (IOException e) {
         return false;
      }
   }

   /** Deletes everything below root, keeping root itself. */
   private static void deleteTree(Path root) {
      try (Stream<Path> walk = Files.walk(root)) {
         // The root is kept, so a retry can extract into the same path that processFile has
         // already chosen.
         walk.sorted(Comparator.reverseOrder())
             .filter(p -> !p.equals(root))
             .forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) {} });
      } catch (CancelledException ce) {
         throw ce;
      } catch (IOException | RuntimeException ignored) { /* best-effort */ }
   }

   /**
    * ZIP via zip4j. {@link PasswordNeededException} when encrypted and the password is missing or wrong.
    */
   private void extractZip(Path zipFile, Path dir, char[] password) throws IOException, PasswordNeededException {
      // Declared outside the try so the catch can tell a wrong password from another ZIP error.
      boolean encrypted = false;
      try (ZipFile zip = new ZipFile(zipFile.toFile())) {
         encrypted = zip.isEncrypted();
         if (encrypted) {
            if (password == null) throw new PasswordNeededException();
            zip.setPassword(password); // a wrong password makes the extraction below throw
         }
         // Directory headers are skipped. extractEntryWithTime creates any missing parent
         // directories for each file.
         for (FileHeader header : zip.getFileHeaders()) {
            if (header.isDirectory()) {
               continue;
            }
            try (InputStream in = zip.getInputStream(header)) {
               // zip4j supplies the header time as epoch milliseconds, which becomes the extracted
               // file's modification time.
               extractEntryWithTime(in, dir, header.getFileName(),
                     FileTime.fromMillis(header.getLastModifiedTimeEpoch()));
            }
         }
      } catch (ZipException e) {
         // Encrypted and a password was given: treated as a wrong password
         if (encrypted && password != null) throw new PasswordNeededException();
         // The error is wrapped as an IOException when the file is not encrypted or no password
         // was given. This covers files that are not ZIPs at all, and tryUnpack then records them
         // as failed.
         throw new IOException(e.getMessage(), e);
      }
   }

   /** 7z via Commons Compress. */
   private void extract7z(Path file, Path dir, char[] password) throws IOException, PasswordNeededException {
      SevenZFile.Builder builder = SevenZFile.builder().setPath(file);
      // Without a password, an encrypted 7z raises PasswordRequiredException, which is caught
      // below.
      if (password != null) builder.setPassword(password);
      try (SevenZFile sevenZFile = builder.get()) {
         SevenZArchiveEntry entry;
         while ((entry = sevenZFile.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
               // The adapter reads the data of the entry just returned by getNextEntry. A null
               // time leaves the file's modification time as written.
               extractEntryWithTime(new SevenZStream(sevenZFile), dir, entry.getName(),
                     entry.getHasLastModifiedDate() ? toFileTime(entry.getLastModifiedDate()) : null);
            }
         }
      } catch (PasswordRequiredException e) {
         // This becomes a request for a password in extractWithRetry.
         throw new PasswordNeededException();
      } catch (CancelledException ce) {
         throw ce;
      } catch (IOException | RuntimeException e) {
         // With a password given, any read error is treated as a wrong password
         if (password != null) throw new PasswordNeededException();
         // Without a password, any other error propagates, and tryUnpack records the archive as
         // failed.
         throw e;
      }
   }

   /**
    * Adapts the current entry of a {@link SevenZFile} to an {@link InputStream}.
    */
   private static final class SevenZStream extends InputStream {
      private final SevenZFile file;
      SevenZStream(SevenZFile file) { this.file = file; }
      /**
       * SevenZFile.read reads from the current entry, which makes this adapter valid only until
       * the next getNextEntry call.
       */
      @Override public int read() throws IOException { return file.read(); }
      @Override public int read(byte[] buf, int off, int len) throws IOException { return file.read(buf, off, len); }
   }

   /**
    * Whether to look for an unrar binary; otherwise junrar is used.
    */
   static boolean useBundledUnrar = true;

   /**
    * RAR via an external unrar binary when one is found, else via junrar.
    */
   private void extractRar(Path file, Path dir, char[] password) throws IOException, PasswordNeededException {
      // When the switch is off, junrar is always used.
      Path unrar = useBundledUnrar ? findUnrar() : null;
      if (unrar != null) {
         extractRarCli(unrar, file, dir, password);
      } else {
         extractRarJunrar(file, dir, password);
      }
   }

   /**
    * This static cache is shared by all instances, and the synchronized findUnrar guards it.
    */
   private static Path cachedUnrar;

   /**
    * Finds unrar: the bundled binary (Windows, Linux x64), else one on PATH;
    * {@code null} if none.
    */
   private static synchronized Path findUnrar() {
      // The existence check makes sure a cached binary that was deleted, such as an expired temp
      // copy, is extracted again.
      if (cachedUnrar != null && Files.exists(cachedUnrar)) return cachedUnrar;
      String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
      String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
      boolean win = os.contains("win");
      // Bundled binaries exist only for Windows and for Linux on amd64/x86_64. Other systems go
      // straight to the PATH search.
      boolean linuxX64 = os.contains("linux") && (arch.equals("amd64") || arch.equals("x86_64"));
      if (win || linuxX64) try {
         String resource = win ? "unrar.exe" : "unrar-linux-x64";
         try (InputStream in = ArchiveScanner.class
               .getResourceAsStream("/com/lansarex/core/tools/" + resource)) {
            if (in != null) {
               Path bin;
               if (win) {
                  // On Windows, each JVM gets its own temporary copy, deleted when the JVM exits.
                  bin = Files.createTempFile("lansarex-unrar-", ".exe");
                  bin.toFile().deleteOnExit();
               } else {
                  // On Linux, the copy goes to a fixed path under the user's home directory and is
                  // replaced each time the cache is empty.
                  Path dir = Path.of(System.getProperty("user.home"), ".lansarex", "tools");
                  Files.createDirectories(dir);
                  bin = dir.resolve("unrar");
               }
               Files.copy(in, bin, StandardCopyOption.REPLACE_EXISTING);
               // The second argument restricts execute permission to the owner.
               bin.toFile().setExecutable(true, true);
               cachedUnrar = bin;
               return bin;
            }
         }
      } catch (CancelledException ce) {
         throw ce;
      } catch (Exception ignored) { /* fall back to PATH */ }
      // The PATH search runs on non-Windows systems only. An empty PATH element stands for the
      // current directory, so Windows without a bundled binary returns null and junrar is used.
      if (!win) for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
         Path c = Path.of(dir.isEmpty() ? "." : dir, "unrar");
         if (Files.isRegularFile(c) && Files.isExecutable(c)) {
            cachedUnrar = c;
            return c;
         }
      }
      return null;
   }

   /**
    * Runs {@code unrar x -o+ -y -p...}: exit 0 = OK; exit 11 or output mentioning "password"
    * = missing or wrong password.
    */
   private void extractRarCli(Path unrar, Path file, Path dir, char[] password)
         throws IOException, PasswordNeededException {
      List<String> cmd = new ArrayList<>();
      cmd.add(unrar.toString());
      cmd.add("x");
      cmd.add("-o+"); // overwrite existing files
      cmd.add("-y");  // answer yes to all queries
      // A bare -p makes unrar read the password from its standard input, so it never shows in
      // the process list.
      cmd.add(password == null ? "-p-" : "-p"); // -p- never prompts for a password
      cmd.add("-idq"); // quiet mode
      cmd.add(file.toString());
      // The trailing separator marks the last argument as the destination directory.
      cmd.add(dir.toString() + File.separator);
      // stderr is merged into stdout so that password messages are caught by the text check below.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      sendPassword(p, password);
      // Drain output asynchronously so a full pipe cannot block the process
      CompletableFuture<String> drain = CompletableFuture.supplyAsync(() -> {
         try (InputStream in = p.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
         } catch (IOException e) {
            return "";
         }
      });
      int status;
      try {
         // Poll so that cancellation can kill the process
         while (!p.waitFor(200, TimeUnit.MILLISECONDS)) {
            if (cancelCheck.getAsBoolean()) {
               // Child processes are killed first, then unrar itself, before the cancellation
               // propagates.
               p.descendants().forEach(ProcessHandle::destroyForcibly);
               p.destroyForcibly();
               throw new CancelledException();
            }
         }
         status = p.exitValue();
      } catch (InterruptedException e) {
         p.destroyForcibly();
         // Restoring the interrupt flag lets callers further up still see the interrupt.
         Thread.currentThread().interrupt();
         throw new IOException("rar: interrupted");
      }
      String message;
      try {
         // The wait for the output is capped at 10 seconds, and runs of whitespace become single
         // spaces for a one-line message.
         message = drain.get(10, TimeUnit.SECONDS).replaceAll("\\s+", " ").trim();
      } catch (CancelledException ce) {
         throw ce;
      } catch (Exception e) {
         message = "";
      }
      if (status == 0) {
         // unrar writes the files itself, so the size and entry budgets are charged afterwards
         // from what landed in dir.
         enforceSizeCap(dir);
         // If the listing reports 5 files and the walk finds 5 regular files, the archive counts
         // as complete.
         int expected = countRarEntries(unrar, file, password);
         if (expected < 0) {
            entriesUnknown = true; // the extraction cannot be checked for completeness
         } else {
            expectedEntries = expected;
            try (Stream<Path> walk = Files.walk(dir)) {
               extractedEntries = (int) walk.filter(Files::isRegularFile).count();
            }
         }
         return;
      }
      // Either the exit code or any output mentioning a password sends extractWithRetry to ask for
      // one.
      if (status == 11 || message.toLowerCase(Locale.ROOT).contains("password")) {
         throw new PasswordNeededException();
      }
      // An exit with no output still gives a message that carries the status.
      throw new IOException("rar: " + (message.isBlank() ? "unrar exit " + status : message));
   }

   /**
    * When this is set, completeness is never checked and every CLI-extracted RAR reports unknown
    * counts.
    */
   static volatile boolean rarListDisabled = false;

   /**
    * Counts file entries via unrar {@code lt}; -1 = could not be determined.
    */
   private static int countRarEntries(Path unrar, Path file, char[] password) {
      if (rarListDisabled) return -1;
      try {
         List<String> cmd = new ArrayList<>(List.of(unrar.toString(), "lt",
               password == null ? "-p-" : "-p", file.toString()));
         Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
         sendPassword(p, password);
         String out;
         try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
         }
         // The output is read to the end before waiting, so the process cannot block on a full
         // pipe. A non-zero exit means the count is unknown.
         if (p.waitFor() != 0) return -1;
         int files = 0;
         for (String line : out.split("\\R")) {
            // Only lines that read exactly "Type: File" count, so directories are left out. Three
            // such lines give 3.
            if (line.trim().equals("Type: File")) files++;
         }
         return files;
      } catch (CancelledException ce) {
         throw ce;
      } catch (IOException | RuntimeException e) {
         return -1;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return -1;
      }
   }

   /**
    * Writes the password, if any, to unrar's standard input, where a bare {@code -p} reads it,
    * then closes that input.
    */
   static void sendPassword(Process p, char[] password) {
      try (OutputStream in = p.getOutputStream()) {
         if (password != null) in.write((new String(password) + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
      } catch (IOException ignored) {
         // unrar has already exited; its exit status and output tell why.
      }
   }

   private void resetCounters() {
      // This is called by tryUnpack and before every extractWithRetry attempt, so the counts
      // describe only the latest attempt.
      expectedEntries = 0;
      extractedEntries = 0;
      entriesUnknown = false;
   }

   /** RAR via junrar: fallback without an unrar binary. */
   private void extractRarJunrar(Path file, Path dir, char[] password) throws IOException, PasswordNeededException {
      try (Archive archive = password == null ? new Archive(file.toFile())
                                              : new Archive(file.toFile(), new String(password))) {
         // Here encryption is detected before any header is read, so no password request can come
         // from a file entry.
         if (archive.isEncrypted() && password == null) throw new PasswordNeededException(); // header encryption
         com.github.junrar.rarfile.FileHeader header;
         while ((header = archive.nextFileHeader()) != null) {
            if (header.isDirectory()) {
               continue;
            }
            if (header.isEncrypted() && password == null) throw new PasswordNeededException();
            // The entry is counted before resolveEntry, so an entry that points outside dir counts
            // as expected but not extracted.
            expectedEntries++;
            Path target = resolveEntry(dir, header.getFileName());
            if (target == null) continue;
            Files.createDirectories(target.getParent());
            // Each entry is charged to the run's entry budget. Once the run has passed the entry
            // limit, returning ends the extraction as a success.
            if (!chargeBudget(1)) return; // entry limit exceeded
            try (OutputStream out = Files.newOutputStream(target)) {
               // SizeCapStream charges the byte cap and checks for cancellation on every write.
               archive.extractFile(header, new SizeCapStream(out));
            } catch (CancelledException ce) {
               throw ce;
            } catch (Exception e) {
               // The wrapped IOException reaches the outer catch, where the password heuristic
               // below decides between a password request and a real failure.
               throw new IOException(e.getMessage(), e);
            }
            applyModifiedTime(target, toFileTime(header.getMTime()));
            extractedEntries++;
         }
      } catch (PasswordNeededException pne) {
         throw pne;
      } catch (CancelledException ce) {
         throw ce;
      } catch (Exception e) {
         // With a password given, or a message about passwords or encryption, ask for a password
         String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
         // With a password given, any error counts as a wrong password. Without one, only messages
         // containing "password" or "encrypt" do. So a message like "crc error" with no password
         // becomes an IOException.
         if (password == null && !msg.contains("password") && !msg.contains("encrypt")) {
            throw new IOException("rar: " + e.getMessage(), e); // really broken, not a password lock
         }
         throw new PasswordNeededException();
      }
   }

   /**
    * Adds the size of every file below dir to the byte budget, for extractors
    * that write the files themselves.
    */
   private void enforceSizeCap(Path dir) throws IOException {
      try (Stream<Path> walk = Files.walk(dir)) {
         // Each file also costs one entry. Once the entry limit is passed, counting stops and the
         // method returns without an error.
         for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
            if (!chargeBudget(1)) return;
            bytesWritten += Files.size(p);
            // The check comes after the file is already on disk, so it only stops further
            // extraction.
            if (bytesWritten > MAX_TOTAL_BYTES) throw new IOException("extraction exceeds size cap");
         }
      }
   }

   private void extractEntry(InputStream in, Path dir, String entryName) throws IOException {
      // This delegates with a null time, so the file keeps the time it was written.
      extractEntryWithTime(in, dir, entryName, null);
   }

   /** Extracts one entry and keeps its original last modification time. */
   private void extractEntryWithTime(InputStream in, Path dir, String entryName, FileTime mtime) throws IOException {
      // The entry is counted before the checks below, so entries rejected by resolveEntry or by
      // the entry budget make the archive incomplete.
      expectedEntries++;
      Path target = resolveEntry(dir, entryName);
      if (target == null) return;
      // The entry budget is charged once per file, before the target is created.
      if (!chargeBudget(1)) return;
      Files.createDirectories(target.getParent());
      byte[] buf = new byte[64 * 1024];
      try (OutputStream out = Files.newOutputStream(target)) {
         int read;
         // read returns -1 at the end of the data, which ends the loop.
         while ((read = in.read(buf)) > 0) {
            throwIfCancelled();
            bytesWritten += read;
            // The cap is checked before the write, so the chunk that crosses it is not written.
            // The file written up to that point remains.
            if (bytesWritten > MAX_TOTAL_BYTES) throw new IOException("extraction exceeds size cap");
            out.write(buf, 0, read);
         }
      }
      applyModifiedTime(target, mtime);
      // This is only reached after a full copy, so extractedEntries counts finished files.
      extractedEntries++;
   }

   /** Sets the modification time if one is known; failures are ignored. */
   private static void applyModifiedTime(Path file, FileTime mtime) {
      // A null time, used when the archive has none, leaves the filesystem's write time in place.
      if (mtime == null) return;
      try {
         Files.setLastModifiedTime(file, mtime);
      } catch (IOException ignored) {
         /* best-effort */
      }
   }

   private static FileTime toFileTime(java.util.Date date) {
      // A null date stays null, which applyModifiedTime treats as "no time".
      return date == null ? null : FileTime.fromMillis(date.getTime());
   }

   /** Path traversal protection: an entry may not escape its extraction directory. */
   private static Path resolveEntry(Path dir, String entryName) {
      // Backslashes become slashes, so "a\b.jpg" lands in a subfolder a. "../x.jpg" normalizes
      // outside dir and is rejected, as is an absolute name, which resolve returns unchanged.
      Path resolved = dir.resolve(entryName.replace('\\', '/')).normalize();
      return resolved.startsWith(dir.normalize()) ? resolved : null;
   }

   private boolean chargeBudget(int entries) {
      // For example, the 200,001st charged entry makes this return false, and so does every call
      // after it, since the count only grows.
      entriesProcessed += entries;
      return entriesProcessed <= MAX_ENTRIES;
   }

   private Path createWorkDir(Path archive) throws IOException {
      // All archives of one run share this root, which ScanResult hands back for deletion.
      if (tempRoot == null) {
         tempRoot = Files.createTempDirectory("attic-scan-");
      }
      // createTempDirectory appends a unique suffix, so two archives with the same name get
      // separate directories.
      return Files.createTempDirectory(tempRoot, sanitizeName(archive.getFileName().toString()) + "-");
   }

   private static String sanitizeName(String name) {
      // For example, "my photos (1).zip" becomes "my_photos__1_.zip".
      return name.replaceAll("[^A-Za-z0-9._-]", "_");
   }

   /** Name for the only entry of a purely compressed file: the name without the compressor extension. */
   private static String archiveBaseName(String entryName) {
      // The suffix is matched in any case and the name keeps its own, so "Photo.JPG.gz" gives
      // "Photo.JPG". Only the first matching suffix is removed.
      String name = Path.of(entryName).getFileName().toString();
      for (String compSuffix : new String[] {".gz", ".bz2", ".xz", ".zst", ".lz4", ".lzma", ".z", ".br", ".sz"}) {
         if (name.toLowerCase(Locale.ROOT).endsWith(compSuffix)) {
            return name.substring(0, name.length() - compSuffix.length());
         }
      }
      return name.isEmpty() ? "content" : name;
   }

   private static BufferedInputStream openBuffered(Path p) throws IOException {
      // The buffering gives the mark support that detectCompressor relies on.
      return new BufferedInputStream(Files.newInputStream(p));
   }

   /**
    * OutputStream that counts written bytes against the size cap and checks for cancellation.
    */
   private final class SizeCapStream extends OutputStream {
      private final OutputStream delegate;

      SizeCapStream(OutputStream delegate) {
         this.delegate = delegate;
      }

      @Override
      public void write(int b) throws IOException {
         // Bytes are counted before they reach the delegate, so a write that crosses the cap fails
         // without being written.
         countBytes(1);
         delegate.write(b);
      }

      @Override
      public void write(byte[] buf, int off, int len) throws IOException {
         // The whole len is charged at once, so one large write can pass the cap by up to len
         // bytes before it throws.
         countBytes(len);
         delegate.write(buf, off, len);
      }

      private void countBytes(int count) throws IOException {
         // This lets a cancellation interrupt junrar in the middle of an entry.
         throwIfCancelled();
         bytesWritten += count;
         if (bytesWritten > MAX_TOTAL_BYTES) {
            throw new IOException("extraction exceeds size cap");
         }
      }
   }
}
