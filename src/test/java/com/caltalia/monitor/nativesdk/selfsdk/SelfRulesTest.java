/*
 * Tests NativePlayerSelfImpl under Robolectric, with a PlayerCalls listener whose received values
 * collect in calls. The tests check three things: recording lists become JSON of epoch-millisecond
 * start and end times, a search reply fills the session and the file list and is passed on to the
 * listener, and playback before any search fails.
 */
package com.caltalia.monitor.nativesdk.selfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.caltalia.monitor.nativesdk.PlayerCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelfRulesTest {
    final PlayerCalls player = new PlayerCalls();
    final List<String> calls = player.calls;
    final NativePlayerSelfImpl sdk = new NativePlayerSelfImpl();

    {
        sdk.SetPlayerListen(player);
    }

    static SelfVideoFileInfo file(String start, String end) {
        SelfVideoFileInfo f = new SelfVideoFileInfo();
        f.setStarttime(start);
        f.setEndtime(end);
        return f;
    }

    /** The JSON of a file from 10:start to 10:end on 2024-01-02, local time. */
    static String cn(int start, int end) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds, so the value matches a time parsed to whole seconds;
        // month 0 is January. For example, cn(0, 2) ends 120000 ms after it starts.
        c.clear();
        c.set(2024, 0, 2, 10, start, 0);
        long s = c.getTimeInMillis();
        return "{\"m_start_time\":" + s + ",\"m_end_time\":" + (s + (end - start) * 60000L) + "}";
    }

    @Test
    public void convertGivesEpochMsAndKeepsTheEarliestFirstListedFile() {
        SelfVideoFileInfo late = file("2024-01-02 10:05:00", "2024-01-02 10:06:00");
        SelfVideoFileInfo early = file("2024-01-02 10:00:00", "2024-01-02 10:01:00");
        SelfVideoFileInfo same = file("2024-01-02 10:00:00", "2024-01-02 10:02:00");
        // The output keeps the input order, while m_firstfile gets the earliest start; of the two
        // files at 10:00, it keeps the first listed.
        assertEquals("[" + cn(5, 6) + "," + cn(0, 1) + "," + cn(0, 2) + "]",
                sdk.ConvertVideoFle(Arrays.asList(late, early, same)));
        assertSame(early, sdk.m_firstfile);

        // A start written with a T separator makes the whole conversion return null.
        assertNull(sdk.ConvertVideoFle(Arrays.asList(file("2024-01-02T10:00:00", "2024-01-02 10:01:00"))));
        // An empty list gives [] and leaves m_firstfile null.
        assertEquals("[]", sdk.ConvertVideoFle(Collections.<SelfVideoFileInfo>emptyList()));
        assertNull(sdk.m_firstfile);
        assertNull(sdk.ConvertVideoFle(null));
    }

    @Test
    public void findFileCallBackReadsSessionAndListOrReportsNull() {
        sdk.FindFileCallBack("{\"vod_session\":\"S1\",\"data\":{\"list\":[{\"fileid\":\"f1\","
                + "\"starttime\":\"2024-01-02 10:00:00\",\"endtime\":\"2024-01-02 10:01:00\"}]}}");
        assertEquals("S1", sdk.m_vodsession);
        assertEquals("f1", sdk.m_list_files.get(0).getFileid());
        sdk.FindFileCallBack("{\"vod_session\":");
        // The valid reply reached the listener as its converted list, and the cut-off one as null.
        assertEquals(Arrays.asList("[" + cn(0, 1) + "]", null), calls);
    }

    @Test
    public void backPlayWithoutSearchAnswersMinusOne() {
        sdk.m_uuid = "CAL-0101-01";
        // No FindFileCallBack has filled the file list in this test, and BackPlay answers -1.
        assertEquals(-1, sdk.BackPlay("0", "2024-01-02 10:00:00", "2024-01-02 10:01:00"));
    }
}
