/*
 * Unit tests of Playlist navigation on a four-track list built by a helper, covering how next()
 * and previous() choose an index and when they return -1. They check the ends of the list under
 * each repeat mode, the AUTOMATIC and MANUAL ways of advancing, and stepping through a shuffled
 * order that begins at the current track.
 */
package com.welbelio.songs.lasthits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds four asset tracks, t0 to t3, and sets the index before the modes, so a test can start
     * at -1, at 0 or at the last track.
     */
    private static Playlist playlist(int current, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist playlist = new Playlist();
        playlist.id = "p";
        for (int i = 0; i < 4; i++) {
            playlist.items.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.Type.ASSET));
        }
        playlist.setCurrentIndex(current);
        playlist.repeatMode = repeat;
        playlist.shuffleMode = shuffle;
        return playlist;
    }

    @Test
    public void pastTheLastTrackOnlyRepeatGoesOn() {
        Playlist.ShuffleMode seq = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, seq);
        // With repeat off, both kinds of advance past index 3 return -1 and leave the index at 3.
        assertEquals(-1, off.next(Playlist.Advance.AUTOMATIC));
        assertEquals(-1, off.next(Playlist.Advance.MANUAL));
        assertEquals(3, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, seq);
        // One-track repeat replays index 3 only on AUTOMATIC; a MANUAL advance wraps to 0.
        assertEquals(3, one.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, one.next(Playlist.Advance.MANUAL));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, seq);
        // All-tracks repeat wraps 3 to 0 and then carries on to 1.
        assertEquals(0, all.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, all.next(Playlist.Advance.AUTOMATIC));
    }

    @Test
    public void beforeTheFirstTrackOnlyRepeatWraps() {
        Playlist off = playlist(0, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());
        assertEquals(3, playlist(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL).previous());
        // An index of -1 means no current track, and a manual next() then starts at 0.
        assertEquals(0, playlist(-1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL).next(Playlist.Advance.MANUAL));
    }

    @Test
    public void shuffledPlayFollowsTheOrderFromTheCurrentTrack() {
        Playlist playlist = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // shuffle() puts the current track, 2, at the front of a permutation of 0 to 3.
        playlist.shuffle();
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(2, (int)order.get(0));
        List<Integer> sorted = new ArrayList<>(order);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
        for (int i = 1; i < 4; i++) {
            // Each AUTOMATIC advance returns the next entry of shuffleOrder, not the next list
            // index.
            assertEquals((int)order.get(i), playlist.next(Playlist.Advance.AUTOMATIC));
        }
        assertEquals(-1, playlist.next(Playlist.Advance.AUTOMATIC));
        // After -1 at the end of the order, the index stays at the last entry, so previous()
        // returns order[2].
        assertEquals((int)order.get(2), playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.Advance.AUTOMATIC);
        // With all-tracks repeat, the next advance reaches order[3] and the one after it wraps to
        // order[0].
        assertEquals((int)order.get(0), playlist.next(Playlist.Advance.AUTOMATIC));
    }
}
