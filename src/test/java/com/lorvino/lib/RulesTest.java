/*
 * Checks helpers that need no server: macro filling and bracket encoding in PostUtil, and how
 * json2Map handles valid, empty and non-object text.
 */
package com.lorvino.lib;

import static org.junit.Assert.assertEquals;

import com.lorvino.lib.net.PostUtil;
import com.lorvino.lib.utils.XPreferences;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void macrosAndBracketsAreFilledForRequests() {
        // The click-id macro is not one that replaceConstWithDuration fills, so it must come
        // through unchanged.
        assertEquals("https://t/x?d=1,2&u=3,4&t=500&c=%%CLICKID%%", PostUtil.replaceConstWithDuration(
                "https://t/x?d=%%DOWNX%%,%%DOWNY%%&u=%%UPX%%,%%UPY%%&t=%%DURATION%%&c=%%CLICKID%%", 1, 2, 3, 4, 500));
        assertEquals("https://t/x?%7Ba%7D%5Bb%5D", PostUtil.replaceBracket("https://t/x?{a}[b]"));
    }

    @Test
    public void storedJsonThatIsEmptyOrBrokenReadsAsAnEmptyMap() {
        assertEquals(Collections.singletonMap("url", "click1"), XPreferences.json2Map("{\"url\":\"click1\"}"));
        assertEquals(Collections.emptyMap(), XPreferences.json2Map(""));
        // Valid JSON, but an array, so JSONObject rejects it just as it rejects the empty string.
        assertEquals(Collections.emptyMap(), XPreferences.json2Map("[1]"));
    }
}
