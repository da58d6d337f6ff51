/*
 * Classifies files into kind ids by extension and builds a localized list of those kinds' labels,
 * most frequent first. register fills a static table once at class load, classify reads it, and
 * summarize counts classify's results before looking up each label through Messages.
 */
package com.lansarex.core.cleanup;

import com.lansarex.core.i18n.Messages;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * File-type classification by extension, giving each file a kind id
 * that is shown as a type label (free.type.&lt;id&gt;).
 */
public final class FileTypes {
    private FileTypes() {}

    /** Media kinds — these are reported as "other" by {@link #classify}. */
    static final Set<String> MEDIA_KINDS = Set.of("photo", "video");

    /** extension → kind id (type legend: free.type.&lt;id&gt;) */
    private static final Map<String, String> EXTENSION_TYPES = new HashMap<>();

    static {
        register("photo", "jpg jpeg png gif heic heif webp bmp tif tiff raw cr2 cr3 nef arw dng orf rw2");
        register("video", "mp4 mov avi mkv 3gp m4v wmv webm mpg mpeg mts m2ts");
        register("audio", "mp3 m4a opus ogg oga wav aac flac amr wma");
        register("doc", "pdf doc docx xls xlsx ppt pptx odt ods odp rtf txt csv md pages numbers key");
        register("mail", "eml msg mbox pst ost");
        register("contact", "vcf vcard");
        register("archive", "zip 7z rar tar gz tgz bz2 xz zst");
    }

    /**
     * Splits the list on single spaces and maps each extension to the kind; for an extension
     * registered twice, the later call wins.
     */
    private static void register(String kind, String extensions) {
        for (String ext : extensions.split(" ")) EXTENSION_TYPES.put(ext, kind);
    }

    /** Kind id by file name: a known non-media type, or "other". */
    static String classify(String fileName) {
        String kind = kindOf(fileName);
        // Unknown and media kinds both collapse to other: "IMG.JPG" maps to photo and is returned
        // as other.
        return kind == null || MEDIA_KINDS.contains(kind) ? "other" : kind;
    }

    /** True for a photo or video by its extension, e.g. "IMG.JPG". */
    public static boolean isMedia(String fileName) {
        return MEDIA_KINDS.contains(String.valueOf(kindOf(fileName)));
    }

    /** The registered kind of the file name's extension, media kinds included, or null. */
    private static String kindOf(String fileName) {
        // Keeps the part after the last slash or backslash, so both separators work on any
        // platform; with neither, slash is -1 and the whole name is kept.
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // A dot at index 0, or no dot, means no extension, so ".jpg" and "README" give null;
        // otherwise the suffix is lowercased, e.g. "scan.PDF" gives doc.
        return dot <= 0 ? null : EXTENSION_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Text listing the type labels of the files' kinds, joined by the
     * separator label — most frequent first, "other" last among equally
     * frequent kinds.
     */
    public static String summarize(Collection<?> files) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Object file : files) {
            String name = file instanceof Path path ? String.valueOf(path.getFileName()) : String.valueOf(file);
            counts.merge(classify(name), 1, Integer::sum);
        }
        // Counts sort descending, and among equal counts other goes last while the rest keep
        // first-seen order; two pdf, two unknown and one zip give doc, other, archive.
        List<String> order = counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(e -> e.getKey().equals("other") ? 1 : 0))
                .map(Map.Entry::getKey).toList();
        StringBuilder out = new StringBuilder();
        for (String kind : order) {
            // The separator label goes only between labels, so an empty collection yields an empty
            // string.
            if (!out.isEmpty()) out.append(Messages.get("free.type.sep"));
            out.append(Messages.get("free.type." + kind));
        }
        return out.toString();
    }
}
