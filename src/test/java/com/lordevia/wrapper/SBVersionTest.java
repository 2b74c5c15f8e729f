/*
 * Checks SBVersion.isVersionSupported: without a forced update the version is supported, and two
 * lists that differ only by a space after the semicolon give opposite results.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SBVersionTest
{
    @Test
    public void versionIsSupportedWithoutForceUpdateOrWhenListedExactly()
    {
        assertTrue(new SBVersion("no", "21500", "").isVersionSupported());
        assertTrue(new SBVersion("yes", "21500", "21000;21465").isVersionSupported());
        assertFalse(new SBVersion("yes", "21500", "21000; 21465").isVersionSupported());
    }
}
