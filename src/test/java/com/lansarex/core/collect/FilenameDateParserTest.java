/*
 * Checks FilenameDateParser on the name patterns it reads and on the candidates it rejects. The
 * day that bounds future dates is fixed through the two-argument parse so results do not depend on
 * the clock.
 */
package com.lansarex.core.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class FilenameDateParserTest {

    /**
     * The latest accepted moment is the end of the following day: 2026-12-19 23:59:59 passes,
     * 2026-12-20 00:00:00 does not.
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 12, 18);

    private static Optional<LocalDateTime> parse(String name) {
        return FilenameDateParser.parseFromName(name, TODAY);
    }

    @Test
    void readsTheThreePatterns() {
        // Uses the one-argument form; a date-only pattern gives midnight.
        assertEquals(Optional.of(LocalDateTime.of(2017, 5, 26, 0, 0)),
                FilenameDateParser.parseFromName("IMG-20170526-WA0001.jpg"));
        // The digits after the seconds (123) are not part of the result.
        assertEquals(Optional.of(LocalDateTime.of(2016, 8, 11, 8, 24, 44)), parse("20160811_082444123.jpg"));
        assertEquals(Optional.of(LocalDateTime.of(2021, 8, 14, 21, 12, 6)), parse("2021-08-14 21-12-06.png"));
        // The date may sit among words, with the time written with dots.
        assertEquals(Optional.of(LocalDateTime.of(2021, 8, 14, 21, 12, 6)), parse("Shot 2021-08-14 at 21.12.06.png"));
    }

    @Test
    void rejectsInvalidOldFutureAndEmbeddedMatches() {
        // An impossible first candidate (month 13) is skipped and the later valid one is used.
        assertEquals(Optional.of(LocalDateTime.of(2016, 8, 11, 8, 24, 44)), parse("20161345_082444 20160811_082444"));
        // A 1989 date is rejected as too old.
        assertEquals(Optional.empty(), parse("19891231_235959.jpg"));
        assertEquals(Optional.of(LocalDateTime.of(2026, 12, 19, 23, 59, 59)), parse("20261219_235959.jpg"));
        assertEquals(Optional.empty(), parse("20261220_000000.jpg"));
        // A letter or digit directly in front of the pattern makes it an embedded match, which is
        // rejected.
        assertEquals(Optional.empty(), parse("XIMG-20170526-WA0001.jpg"));
        assertEquals(Optional.empty(), parse("120160811_082444.jpg"));
        // A null name gives an empty result rather than an exception.
        assertEquals(Optional.empty(), parse(null));
    }
}
