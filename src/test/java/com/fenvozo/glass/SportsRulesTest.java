/*
 * Robolectric tests for the sports rules: splitting event titles into teams and matching keys,
 * checking dates written in channel names against the event day, parsing timestamps and statuses,
 * and the JavaScript bridge that turns page data into a SportsEvent posted to the main thread.
 */
package com.fenvozo.glass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SportsRulesTest {

    static SportsEvent titled(String title) {
        SportsEvent e = new SportsEvent();
        e.strEvent = title;
        return e;
    }

    @Test
    public void teamsComeFromTheFieldsOrTheTitle() {
        // A league prefix before a colon, a trailing @ time and a parenthesised note are cut. The
        // title is split on vs or on the first spaced dash, so later dashes stay in the away team.
        // With no separator the whole title is the home side and away is empty.
        assertArrayEquals(new String[] {"Arsenal", "Chelsea"},
                SportsChannelMatcher.splitTeams(titled("EPL: Arsenal vs Chelsea @ 19:45 pm")));
        assertArrayEquals(new String[] {"Real Madrid", "Barcelona - B"},
                SportsChannelMatcher.splitTeams(titled("Real Madrid - Barcelona - B (Final)")));
        assertArrayEquals(new String[] {"Grand Prix of Monaco", ""},
                SportsChannelMatcher.splitTeams(titled("Grand Prix of Monaco")));
        // A multi-word team also yields its first word as a looser key.
        assertEquals(Arrays.asList("manchester united", "manchester"), SportsChannelMatcher.teamKeys("Manchester United"));

        // Unlike Manchester United, the home keys here hold only the full name. Matched texts are
        // padded with spaces, and a text with milan alone does not match.
        SportsChannelMatcher.EventKeys milan = SportsChannelMatcher.eventKeys(titled("Inter Milan vs AC Milan"));
        assertEquals(Arrays.asList("inter milan"), milan.home);
        assertTrue(milan.matches(" inter milan v ac milan "));
        assertFalse(milan.matches(" milan derby highlights "));
        SportsChannelMatcher.EventKeys race = SportsChannelMatcher.eventKeys(titled("Grand Prix of Monaco"));
        assertTrue(race.matches(" live grand prix of monaco "));
        // A bare F1 title yields no usable keys.
        assertFalse(SportsChannelMatcher.eventKeys(titled("F1")).valid());
    }

    @Test
    public void aDatedChannelNameMustFitTheEventDay() {
        // A date in a channel name fits when it is the event day or the next day, written as
        // day/month, month/day, ISO or with a month name. Any other date fails, and a name with no
        // date always fits.
        long start = SportsEvent.parseTimestamp("2026-07-22 19:45");
        assertTrue(SportsChannelMatcher.dateFits("PPV: Arsenal v Chelsea 22/07/2026", start));
        assertTrue(SportsChannelMatcher.dateFits("PPV: Arsenal v Chelsea 07/22/2026", start));
        assertTrue(SportsChannelMatcher.dateFits("Arsenal v Chelsea - Jul 22nd", start));
        assertTrue(SportsChannelMatcher.dateFits("Arsenal v Chelsea (replay 2026-07-23)", start));
        assertFalse(SportsChannelMatcher.dateFits("Arsenal v Chelsea 2026-08-10", start));
        assertFalse(SportsChannelMatcher.dateFits("Arsenal v Chelsea 13 May", start));
        assertTrue(SportsChannelMatcher.dateFits("Arsenal v Chelsea", start));
    }

    @Test
    public void timestampsAndStatusesAreRead() {
        // 2026-06-10 12:00 UTC is 1781092800 and 14:00 UTC is 1781100000. A 13-digit number is
        // read as milliseconds and divided by 1000, and text that is not a time gives 0.
        assertEquals(1781092800L, SportsEvent.parseTimestamp("2026-06-10T14:00:00+02:00"));
        assertEquals(1781100000L, SportsEvent.parseTimestamp("2026-06-10T14:00:00Z"));
        assertEquals(1781100000L, SportsEvent.parseTimestamp("1781100000000"));
        assertEquals(0L, SportsEvent.parseTimestamp("tomorrow"));

        SportsEvent e = new SportsEvent();
        // Finished words map to final, period codes such as 2H and Q3 map to live, and not-started
        // codes map to an empty key.
        for (String[] c : new String[][] {{"FT", "final"}, {"Final period", "final"}, {"2H", "live"}, {"Q3", "live"},
                {"NS", ""}, {"Not Started", ""}}) {
            e.strStatus = c[0];
            assertEquals(c[0], c[1], e.statusKey());
        }
        // With no status text the start time decides: one hour after the start reads as live, and
        // four hours after reads as empty.
        e.strStatus = "";
        e.startEpoch = System.currentTimeMillis() / 1000 - 3600;
        assertEquals("live", e.statusKey());
        e.startEpoch -= 3 * 3600;
        assertEquals("", e.statusKey());
    }

    /** Calls the bridge from another thread, as the page does, and returns the event it posts. */
    static SportsEvent posted(Runnable call) throws Exception {
        Thread t = new Thread(call);
        t.start();
        t.join();
        // Joining the thread makes sure the post has happened. The head of the paused main queue
        // is then read by reflection, and its EventRunnable callback gives the event before idle()
        // runs it.
        Message head = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        SportsEvent event = ((SportsJsInterface.EventRunnable) head.getCallback()).event;
        shadowOf(Looper.getMainLooper()).idle();
        return event;
    }

    @Test
    public void theBridgeSplitsTheEventsChannels() throws Exception {
        final SportsJsInterface bridge = new SportsJsInterface(Robolectric.buildActivity(Activity.class).setup().get());
        // The channel text is split on commas, slashes, semicolons, bars and newlines. TV: and
        // Channels: labels are dropped, duplicates are removed, and the title is trimmed.
        SportsEvent e = posted(() -> bridge.onEventData(" Arsenal vs Chelsea ", "EPL",
                "TV: Sky Sports 1, BT Sport / ESPN;Sky Sports 1|\nChannels: DAZN", "15:00"));
        assertEquals("Arsenal vs Chelsea", e.strEvent);
        assertEquals(Arrays.asList("Sky Sports 1", "BT Sport", "ESPN", "DAZN"), e.channels);

        // onEventFull keeps beIN 1/2 whole and keeps the TV: X label, listing it once. The time
        // string gives 1781100000, which is 14:00 UTC.
        e = posted(() -> bridge.onEventFull("A vs B", "A", "B", "L", "beIN 1/2, TV: X|TV: X\n", "2026-06-10 14:00"));
        assertEquals(Arrays.asList("beIN 1/2", "TV: X"), e.channels);
        assertEquals(1781100000L, e.startEpoch);
    }
}
