/*
 * Writes three padding bytes and three frames into one buffer, noting where each frame starts,
 * then checks that each reply type parses from its own offset and length rather than from index 0.
 */
package com.Quasalix.Indooroopilly;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's reply messages, read from frames inside a larger buffer. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Test
    public void repliesAreReadFromTheirOffset() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[3]);
        NaoEngineTest.frame(out, 205, NaoEngineTest.reply(3000, 48.75, 2.5, 32, 7.5f, "b", "c"), 0);
        int status = out.size();
        NaoEngineTest.frame(out, 200, new byte[7], 0);
        int header = out.size();
        NaoEngineTest.frame(out, 204, new byte[110], 0);
        byte[] data = out.toByteArray();

        // Starts at 3, past the padding, with length status - 3 covering exactly the first frame.
        LocationReply location = new LocationReply(data, 3, status - 3);
        assertTrue(location.isValid());
        assertEquals(2, location.getWifiScan().getApCount());
        assertTrue(new StatusReply(data, status, header - status).isValid());
        assertTrue(new HeaderRecord(data, header, data.length - header).isValid());
    }
}
