/*
 * Extracts a LocalDateTime from a file name by trying three regular expressions on the name
 * without its extension. It returns the first match that forms a real date no earlier than
 * MIN_YEAR and before the day after tomorrow. The public method uses today's date, while the
 * package-private overload takes today as a parameter so the cutoff can be fixed. toDateTime turns
 * the captured groups into a date and adds a time only when the pattern captures one.
 */
package com.lansarex.core.collect;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recovers the date/time encoded in a file name.
 * <p>
 * Only these patterns are accepted:
 * <ul>
 *   <li>WhatsApp {@code IMG-20170526-WA0000} / {@code VID-…} - date only</li>
 *   <li>a compact {@code 20160811_082444} stamp, optionally followed by milliseconds</li>
 *   <li>an ISO-ish {@code 2021-08-14 21-12-06}</li>
 * </ul>
 * A name that doesn't parse yields nothing. Dates after tomorrow and years before 1990 are
 * rejected as false positives.
 */
public final class FilenameDateParser {

    private FilenameDateParser() {}

    /** Earliest accepted year; older matches are treated as false positives. */
    static final int MIN_YEAR = 1990;

    /**
     * The leading lookbehind stops a letter or digit directly before the prefix from joining the
     * match. Only the three date groups are captured, so these names always get midnight.
     */
    private static final Pattern WHATSAPP_PATTERN =
            Pattern.compile("(?i)(?<![A-Za-z0-9])(?:IMG|VID|PTT|AUD|STK|DOC)-(\\d{4})(\\d{2})(\\d{2})-WA\\d+");
    /**
     * Digit guards on both sides keep the stamp from matching inside a longer run of digits. The
     * optional three digits absorb milliseconds, which are dropped.
     */
    private static final Pattern COMPACT_PATTERN =
            Pattern.compile("(?<!\\d)(\\d{4})(\\d{2})(\\d{2})[_-](\\d{2})(\\d{2})(\\d{2})(?:\\d{3})?(?!\\d)");
    private static final Pattern DASHED_PATTERN =
            Pattern.compile("(?<!\\d)(\\d{4})-(\\d{2})-(\\d{2})(?:[ _-]|\\s+at\\s+)(\\d{2})[.:-]?(\\d{2})[.:-]?(\\d{2})(?!\\d)");

    private static final List<Pattern> PATTERNS =
            List.of(WHATSAPP_PATTERN, COMPACT_PATTERN, DASHED_PATTERN);

    public static Optional<LocalDateTime> parseFromName(String fileName) {
        return parseFromName(fileName, LocalDate.now());
    }

    static Optional<LocalDateTime> parseFromName(String fileName, LocalDate today) {
        if (fileName == null || fileName.isEmpty()) return Optional.empty();

        // Strip the extension before matching.
        int dot = fileName.lastIndexOf('.');
        // dot > 0 leaves a name that starts with a dot whole, and a name with several dots loses
        // only its last suffix.
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        // Accept dates up to the end of tomorrow; anything later is a false positive.
        LocalDateTime ceiling = today.plusDays(2).atStartOfDay();
        // Patterns are tried in list order and the first acceptable match wins. Within one
        // pattern, find keeps scanning past matches that are invalid, too old or too late.
        for (Pattern pattern : PATTERNS) {
            Matcher matcher = pattern.matcher(base);
            while (matcher.find()) {
                LocalDateTime candidate = toDateTime(matcher);
                if (candidate != null && candidate.getYear() >= MIN_YEAR && candidate.isBefore(ceiling)) {
                    return Optional.of(candidate);
                }
            }
        }
        return Optional.empty();
    }

    private static LocalDateTime toDateTime(Matcher matcher) {
        try {
            // LocalDate.of throws for a month of 13 or a day 31 in a 30-day month, turning that
            // match into null so the search continues.
            LocalDate date = LocalDate.of(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
            LocalTime time = LocalTime.MIDNIGHT;
            // Only patterns with six groups carry a time, so the three-group messenger pattern
            // falls through to midnight.
            if (matcher.groupCount() >= 6) {
                time = LocalTime.of(Integer.parseInt(matcher.group(4)),
                        Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
            }
            return LocalDateTime.of(date, time);
        } catch (DateTimeException | NumberFormatException e) {
            return null; // digits that are no valid date or time
        }
    }
}
