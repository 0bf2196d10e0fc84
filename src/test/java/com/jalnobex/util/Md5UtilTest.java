/*
 * Checks Md5Util.md5 against the standard MD5 digests of "abc" and the empty string, in hex whose
 * case follows the boolean, and that null gives an empty string.
 */
package com.jalnobex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5UtilTest {

    @Test
    public void md5InBothCases() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc", false));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Util.md5("abc", true));
    }

    @Test
    public void lowBytesArePaddedWithALeadingZero() throws Exception {
        // MD5("") holds the bytes 0x00, 0x04 and 0x09
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5("", false));
    }

    @Test
    public void nullGivesEmptyText() throws Exception {
        assertEquals("", Md5Util.md5(null, true));
    }
}
