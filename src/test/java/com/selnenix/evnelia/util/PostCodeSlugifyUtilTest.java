/*
 * Checks the post code helpers. PostCodeSplitterUtil upper-cases a code and splits off the inward
 * part. PostCodeSlugifyUtil turns a code into a lower-case slug and back, with the UK locale
 * giving the split form and the other locales tested leaving it whole.
 */
package com.selnenix.evnelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selnenix.core.util.PostCodeSplitterUtil;

import org.junit.Test;

import java.util.Locale;
import java.util.Map;

public class PostCodeSlugifyUtilTest {

    @Test
    public void splitsTheInwardCodeOffTheLastThreeCharacters() {
        PostCodeSplitterUtil full = new PostCodeSplitterUtil("sw1a 1aa");
        assertEquals("SW1A", full.getOutCode());
        assertEquals("1AA", full.getInCode());

        // With only an outward part, even when a space follows it, the inward code is null.
        PostCodeSplitterUtil outwardOnly = new PostCodeSplitterUtil("N1 ");
        assertEquals("N1", outwardOnly.getOutCode());
        assertNull(outwardOnly.getInCode());
    }

    @Test
    public void ukPostCodesSlugToOutCodeAndSector() {
        // The UK slug joins the out code and the sector, which is the first character of the
        // inward code: SW1A 1AA gives sw1a-1.
        assertEquals("sw1a-1", PostCodeSlugifyUtil.slugifyPostCode("SW1A 1AA", Locale.UK));
        assertEquals("sw1a 1aa", PostCodeSlugifyUtil.slugifyPostCode("SW1A 1AA", Locale.US));
    }

    @Test
    public void unslugOnlySplitsUkSlugsWithAHyphen() {
        Map<String, String> uk = PostCodeSlugifyUtil.unSlugifyPostCode("sw1a-1", Locale.UK);
        assertEquals("SW1A", uk.get("firstPartPostCode"));
        assertEquals("1", uk.get("secondPartPostCode"));

        Map<String, String> other = PostCodeSlugifyUtil.unSlugifyPostCode("sw1a-1", Locale.FRANCE);
        assertEquals("sw1a-1", other.get("firstPartPostCode"));
        assertNull(other.get("secondPartPostCode"));
    }
}
