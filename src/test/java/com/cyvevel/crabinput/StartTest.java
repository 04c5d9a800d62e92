package com.cyvevel.crabinput;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Starts the demo app as the launcher would and opens the keyboard on the first field. */
public class StartTest extends AppTest {
    @Test
    public void startsWithNineKeyKeyboardOnFirstField() {
        assertNotNull(open(0x1));
        assertNotNull(find("MNO"));
    }
}
