/*
 * Gathers the photos and videos of a list of sources into an archive folder. ArchiveScanner
 * resolves the sources, unpacking the archives among them, and leaves photos and videos alone.
 * Each one is hashed, and content already in the archive, or added earlier in the same run, is
 * counted as a duplicate. New files are copied, with their modification time, to yyyy/MM folders
 * by the date in their name, or else by that time.
 */
package com.lansarex.core.collect;

import com.lansarex.core.cleanup.FileTypes;
import com.lansarex.core.cleanup.Recycler;
import com.lansarex.core.scan.ArchiveScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Collects photos and videos from folders, files and archives into a dated, de-duplicated archive. */
public final class PhotoCollector {

    /** Counts of one collect run. */
    public static final class ImportSummary {
        private int matched, added, duplicates, total, errors;

        /** Photos and videos found in the sources. */
        public int getMatched() { return matched; }
        /** Photos and videos copied into the archive. */
        public int getAdded() { return added; }
        /** Photos and videos whose content was already in the archive. */
        public int getDuplicates() { return duplicates; }
        /** Photos and videos in the archive after the run. */
        public int getTotal() { return total; }
        /** Photos and videos that could not be read or copied. */
        public int getErrors() { return errors; }
    }

    /** Collects the photos and videos of the sources into archiveFolder, logging a line per file. */
    public ImportSummary collect(List<Path> sources, Path archiveFolder, Consumer<String> log) throws IOException {
        ImportSummary summary = new ImportSummary();
        Files.createDirectories(archiveFolder);
        Set<String> known = new HashSet<>();
        List<Path> archived = mediaUnder(archiveFolder);
        for (Path file : archived) {
            try {
                known.add(Recycler.sha256Hex(file));
            } catch (IOException e) {
                summary.errors++;
                log.accept("error: " + file + ": " + e);
            }
        }
        ArchiveScanner.ScanResult scan = new ArchiveScanner(PhotoCollector::isMedia, log).scan(sources);
        try {
            for (Path file : scan.files()) {
                if (!isMedia(file)) continue;
                summary.matched++;
                try {
                    String hash = Recycler.sha256Hex(file);
                    if (known.contains(hash)) {
                        summary.duplicates++;
                        log.accept("duplicate: " + file);
                        continue;
                    }
                    Path target = copyDated(file, archiveFolder);
                    known.add(hash);
                    summary.added++;
                    log.accept("added: " + file + " -> " + target);
                } catch (IOException e) {
                    summary.errors++;
                    log.accept("error: " + file + ": " + e);
                }
            }
        } finally {
            scan.deleteTempDir();
        }
        summary.total = archived.size() + summary.added;
        return summary;
    }

    private static boolean isMedia(Path file) {
        return FileTypes.isMedia(String.valueOf(file.getFileName()));
    }

    private static List<Path> mediaUnder(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).filter(PhotoCollector::isMedia).toList();
        }
    }

    /** Copies the file to archive/yyyy/MM/, numbering the name before its extension on a clash. */
    private static Path copyDated(Path file, Path archive) throws IOException {
        String name = file.getFileName().toString();
        LocalDateTime date = FilenameDateParser.parseFromName(name).orElse(LocalDateTime.ofInstant(
                Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault()));
        Path folder = archive.resolve(String.format("%04d", date.getYear()))
                .resolve(String.format("%02d", date.getMonthValue()));
        Files.createDirectories(folder);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
        Path target = folder.resolve(name);
        for (int i = 2; Files.exists(target); i++) target = folder.resolve(stem + "." + i + extension);
        return Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
    }
}
