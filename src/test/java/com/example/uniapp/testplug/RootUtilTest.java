/*
 * Checks that RootUtil.setSuCmd returns true for a command exiting 0 and false for exit 3.
 */
package com.example.uniapp.testplug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RootUtilTest {
    @Test
    public void setSuCmdIsTrueOnlyForExitCode0() {
        assertTrue(RootUtil.setSuCmd("true"));
        assertFalse(RootUtil.setSuCmd("exit 3"));
    }
}
