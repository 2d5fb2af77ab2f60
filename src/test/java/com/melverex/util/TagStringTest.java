/*
 * Checks how TagString and IdTag read UTMAD titles. TagString takes a break length from a regex
 * that must match the whole title. IdTag marks UTMAD titles as breaks and stores every title, even
 * one whose break length fails to parse.
 */
package com.melverex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melverex.aacdecoder.types.IdTag;

import org.junit.Test;

/** The UTMAD tag as the ad-break detection (TagString) and the stream's ID3-like tag (IdTag) read it. */
public class TagStringTest {
    /**
     * Group 1 holds 4 to 7 digits after the second slash, and the trailing .* accepts text after
     * them.
     */
    private static final String PATTERN = "UTMAD/[0-9]{1,9}/([0-9]{4,7}).*";

    @Test
    public void breakLengthComesFromTheWholeTitleMatch() {
        assertEquals(5000, new TagString(PATTERN, "UTMAD/1/5000").getContentLengthMs());
        // 10000 fits the 1 to 9 digit field, 1234 is captured, and " Cafe spot" is taken by .*.
        assertEquals(1234, new TagString(PATTERN, "UTMAD/10000/1234 Cafe spot").getContentLengthMs());
        // 500 has only three digits, so the pattern does not match and the length is 0.
        assertEquals(0, new TagString(PATTERN, "UTMAD/1/500").getContentLengthMs());
        // The title must match from its start, so text before UTMAD gives 0.
        assertEquals(0, new TagString(PATTERN, "Artist - UTMAD/1/5000").getContentLengthMs());
    }

    @Test
    public void idTagKnowsUtmadBreaksAndKeepsEveryTitle() {
        IdTag song = new IdTag();
        song.addTag("StreamTitle", "Blue Harbour - Morning Light");
        assertFalse(song.isUtmTag());

        IdTag utmad = new IdTag();
        utmad.addTag("StreamTitle", "UTMAD/1/5000");
        assertTrue(utmad.isUtmTag());
        assertEquals(5000, utmad.getPlannedBreakLen());

        IdTag spoken = new IdTag();
        try {
            // addTag may throw NumberFormatException on the trailing text, but the title is still
            // stored, as the assertion below shows.
            spoken.addTag("StreamTitle", "UTMAD/1/5000 Cafe spot");
        } catch (NumberFormatException suffixNotParsed) {
            // as the stream player does: the title counts all the same
        }
        assertEquals("UTMAD/1/5000 Cafe spot", spoken.getTag("StreamTitle"));
    }
}
