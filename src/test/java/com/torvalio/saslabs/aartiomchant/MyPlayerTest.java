/*
 * Exercises MyPlayer's single shared MediaPlayer. Each request for a raw resource or a URI returns
 * a new prepared player, makes it the one getPlayer returns, and releases the previous one.
 * stopPlaying stops only a player that is actually playing. Both data sources are registered with
 * ShadowMediaPlayer first so that preparation succeeds.
 */
package com.torvalio.saslabs.aartiomchant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The one shared player. */
@RunWith(RobolectricTestRunner.class)
public class MyPlayerTest {

    @Test
    public void playerForARawIdAndForAUriReplacesAndReleasesThePreviousOne() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String raw = "android.resource://" + main.getPackageName() + "/" + R.raw.om_chant;
        Uri uri = Uri.parse("/files/AARTI/Durga Aarti.mp3");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(raw), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, uri), info);

        MediaPlayer first = MyPlayer.getPlayerInstance(main, R.raw.om_chant);
        assertSame(first, MyPlayer.getPlayer());
        assertSame(ShadowMediaPlayer.State.PREPARED, shadowOf(first).getState());
        first.start();

        MediaPlayer second = MyPlayer.getPlayerInstance(main, uri);
        assertNotSame(first, second);
        assertSame(second, MyPlayer.getPlayer());
        // END is the state after release, so the first player has been let go.
        assertSame(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertSame(ShadowMediaPlayer.State.PREPARED, shadowOf(second).getState());

        // Stopping a prepared player that is not playing leaves it PREPARED, so it can still be
        // started at once.
        MyPlayer.stopPlaying(second);
        assertSame(ShadowMediaPlayer.State.PREPARED, shadowOf(second).getState());
        second.start();
        MyPlayer.stopPlaying(second);
        assertFalse(second.isPlaying());
        assertSame(ShadowMediaPlayer.State.STOPPED, shadowOf(second).getState());

        // Any new request, not only one of a different kind, releases the current player.
        MyPlayer.getPlayerInstance(main, R.raw.om_chant);
        assertSame(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }
}
