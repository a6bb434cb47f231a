/*
 * Checks DataBridge, which on each message event updates conversation rows in a
 * ConversationDatabaseAdapter for user 1001 and tells its SessionListeners what changed. It also
 * checks LifecycleTracker's foreground and background callbacks. The first test records listener
 * calls as strings and checks the database's conversation order after each step. The second makes
 * resume and pause calls and advances the main looper's clock to see when background is reported.
 */
package com.allara.teamwork.core;

import android.os.Looper;

import com.allara.teamwork.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.DataBridge;
import unnamed.FlaggedMessage;
import unnamed.LifecycleTracker;
import unnamed.SessionListener;
import unnamed.VersionedState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recent-conversation list that DataBridge keeps from the workers' message events, and the
 * foreground rule of LifecycleTracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecentListTest {

    /**
     * The time doubles as the message id and its date, so each message is unique and ordered by
     * the number given.
     */
    private static FlaggedMessage message(long time) {
        return new FlaggedMessage(BigInteger.valueOf(time), 0, 1002, 1001, 0, false, 1, (short) 0,
                new Date(time), null, null, false);
    }

    @Test
    public void messagesPutTheirConversationOnTheListAndMoveItUp() {
        ConversationDatabaseAdapter database = new ConversationDatabaseAdapter(TestApp.app(), 1001);
        DataBridge bridge = new DataBridge(database);
        final List<String> events = new ArrayList<>();
        bridge.addListener(new SessionListener() {
            public void onSessionAdded(VersionedState c) { events.add("added " + c.getVersion()); }
            public void onSessionUpdated(VersionedState c) { events.add("updated " + c.getVersion()); }
            public void onSessionRemoved(VersionedState c) { events.add("removed " + c.getVersion()); }
            public void onSessionsChanged() { events.add("changed"); }
        });
        ConversationId bob = new ConversationId(1002, false);
        ConversationId team = new ConversationId(100, true);

        bridge.onMessageSent(bob, message(1000), true);
        bridge.onMessageSent(team, message(2000), true);
        // team's message at 2000 is newer than bob's at 1000, so team (version 100) heads the
        // list.
        assertEquals(100, database.getConversations().get(0).getVersion());

        // 3000 moves bob back to the top; the later call with an older 2500 leaves his time at
        // 3000, as the assertion on getUpdatedAt shows.
        bridge.onMessageSent(bob, message(3000), true);
        bridge.onMessageSent(bob, message(2500), true);
        ArrayList<VersionedState> list = database.getConversations();
        assertEquals(1002, list.get(0).getVersion());
        assertEquals(3000, list.get(0).getUpdatedAt().getTime());

        // list.get(1) is team; removing it leaves bob alone.
        bridge.removeSession(list.get(1));
        assertEquals(1, database.getConversations().size());
        // bob's two later messages give one updated event between them, removal reports team, and
        // onSessionsChanged never fires in this sequence.
        assertEquals("[added 1002, added 100, updated 1002, removed 100]", events.toString());
    }

    @Test
    public void appGoesToTheBackgroundOnlyWhenNoScreenResumesSoon() {
        LifecycleTracker tracker = LifecycleTracker.getInstance(TestApp.app());
        final List<String> events = new ArrayList<>();
        tracker.addListener(new LifecycleTracker.Listener() {
            public void onBecameForeground() { events.add("foreground"); }
            public void onBecameBackground() { events.add("background"); }
        });
        // Pause and resume follow one another with no time passing, and the activity argument is
        // null throughout.
        tracker.onActivityResumed(null);
        tracker.onActivityPaused(null);
        tracker.onActivityResumed(null);
        // Advances the main looper's clock by one second and runs whatever was posted for that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tracker.onActivityPaused(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At least one foreground and one background event, with background last and exactly once,
        // so the quick pause at the start never counted as going to the background.
        assertTrue(events.toString(), events.size() >= 2);
        assertEquals("background", events.get(events.size() - 1));
        assertEquals(1, events.stream().filter("background"::equals).count());
    }
}
