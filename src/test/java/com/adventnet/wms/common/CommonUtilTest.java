/*
 * Checks CommonUtil's conversions between comma-separated text and collections, and its isEmpty
 * overloads for strings, collections, maps and plain objects. getList must also read the bracketed
 * text a Set prints, and getString must write text that getList reads back to an equal list.
 */
package com.adventnet.wms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;

import org.junit.Test;

public class CommonUtilTest {

    @Test
    public void listsReadCsvAndThePrintedFormOfASetAndWriteBackAsCsv() {
        // Items are trimmed and blank items between commas are dropped, so " a, b,,c " gives three
        // items.
        assertEquals(Arrays.asList("a", "b", "c"), CommonUtil.getList(" a, b,,c "));
        // OwnershipObject stores followerDC as the printed form of a Set.
        LinkedHashSet<String> dcs = new LinkedHashSet<>(Arrays.asList("dc1", "dc2"));
        // The Set prints as "[dc1, dc2]", and getList strips the brackets before splitting.
        assertEquals(Arrays.asList("dc1", "dc2"), CommonUtil.getList(dcs.toString()));
        assertTrue(CommonUtil.getList("[]").isEmpty());
        assertTrue(CommonUtil.getList(null).isEmpty());

        // The .meta "versions" value is written with getString and read back with getList.
        ArrayList<String> versions = CommonUtil.getList("100,200,300");
        versions.remove("200");
        // After the middle value is removed, the two left are joined by a bare comma with no
        // spaces.
        assertEquals("100,300", CommonUtil.getString(versions));
        assertEquals(versions, CommonUtil.getList(CommonUtil.getString(versions)));

        Hashtable<String, String> allowed = CommonUtil.getHash("chat, media");
        assertTrue(allowed.containsKey("chat") && allowed.containsKey("media"));
        assertTrue(CommonUtil.getHash(null).isEmpty());
    }

    @Test
    public void isEmptyChecksContentForEveryKindOfValue() {
        assertTrue(CommonUtil.isEmpty((String) null));
        assertTrue(CommonUtil.isEmpty("  "));
        assertFalse(CommonUtil.isEmpty("x"));
        assertTrue(CommonUtil.isEmpty(new ArrayList<String>()));
        assertTrue(CommonUtil.isEmpty(new Hashtable<String, String>()));
        // Declaring these as Object binds the calls to the Object overload, which the test expects
        // to still look inside lists and blank strings.
        Object list = Arrays.asList("x");
        Object blank = " ";
        assertFalse(CommonUtil.isEmpty(list));
        assertTrue(CommonUtil.isEmpty(blank));
        assertTrue(CommonUtil.isEmpty((Object) null));
    }
}
