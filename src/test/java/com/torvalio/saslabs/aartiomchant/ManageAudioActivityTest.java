/*
 * Drives the Manage Audio screen end to end under Robolectric. Entries are seeded into the
 * database, a catalogue JSON file is selected through a system property, and the screen is opened
 * by clicking through from the home screen. Assertions read the list rows as the adapter builds
 * them, the enabled state of each row's download, delete and play buttons, the toasts shown and
 * the stored rows. Downloads are served by a local HTTP server, and toast text and colours are
 * read from the TextView that Host.ToastWithView attaches.
 */
package com.torvalio.saslabs.aartiomchant;

import static com.torvalio.saslabs.aartiomchant.Host.audio;
import static com.torvalio.saslabs.aartiomchant.Host.file;
import static com.torvalio.saslabs.aartiomchant.Host.rows;
import static com.torvalio.saslabs.aartiomchant.Host.text;
import static com.torvalio.saslabs.aartiomchant.Host.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;
import com.torvalio.saslabs.aartiomchant.database.DBManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Manage Audio, opened from the app's start as a user opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ToastWithView.class)
public class ManageAudioActivityTest {

    /**
     * Clears the catalogue property after each test, so a later test never reads a file chosen
     * here.
     */
    @After
    public void forgetCatalogue() {
        System.clearProperty(FirebaseDatabase.FILE_PROPERTY);
    }

    /**
     * Gives the enabled state in the order download, delete, play, matching the two patterns
     * below.
     */
    private static boolean[] enabled(View row) {
        return new boolean[] {row.findViewById(R.id.downloadBtn).isEnabled(),
                row.findViewById(R.id.deleteBtn).isEnabled(), row.findViewById(R.id.playBtn).isEnabled()};
    }

    /**
     * A row without a local copy, where only download is available.
     */
    private static final boolean[] DOWNLOAD_ONLY = {true, false, false};
    /**
     * A row with a local copy, where delete and play are available but download is not.
     */
    private static final boolean[] DOWNLOADED = {false, true, true};

    /**
     * Writes the JSON to a new temp file on each call and points the catalogue property at it, so
     * a file written earlier keeps its content.
     */
    private static void catalogue(String json) throws Exception {
        File file = File.createTempFile("catalogue", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, file.getPath());
    }

    @Test
    public void opensWithTheLocalNonDefaultRowsSortedByTitle() throws Exception {
        // Both seeded rows have isDefault 0, and the list leaves out the ten bundled rows. The
        // file written next is what makes Durga Aarti show as downloaded, even though its stored
        // flag is 0.
        Host.seed(audio("Shiv Mantra", "MANTRA", "1 MB", ""), audio("Durga Aarti", "AARTI", "2 MB", ""));
        Host.downloaded("AARTI", "Durga Aarti");

        ManageAudioActivity activity = Host.openManageAudio();

        // Sorted by title, Durga Aarti comes before Shiv Mantra whatever the insertion order.
        assertEquals(Arrays.asList("Durga Aarti", "Shiv Mantra"), titles(activity));
        View durga = rows(activity).get(0);
        assertEquals("Category : AARTI", text(durga, R.id.audio_genere));
        assertEquals("Size : 2 MB", text(durga, R.id.audio_size));
        assertArrayEquals(DOWNLOADED, enabled(durga));
        assertArrayEquals(DOWNLOAD_ONLY, enabled(rows(activity).get(1)));
    }

    @Test
    public void remoteCatalogueIsStoredSortedAndUpdatedByTitle() throws Exception {
        String json = "{\"AartinMantra\": {"
                + "\"k1\": {\"title\": \"Shiv Aarti\", \"genere\": \"AARTI\", \"size\": \"3 MB\", \"url\": \"u1\"},"
                + "\"k2\": {\"title\": \"Ganesh Aarti\", \"genere\": \"AARTI\", \"size\": \"2 MB\", \"url\": \"u2\"}}}";
        catalogue(json);
        // Kept as a controller so this first screen can be paused, stopped and destroyed below.
        ActivityController<ManageAudioActivity> screen = Host.startManageAudio();
        final ManageAudioActivity first = screen.get();
        Host.waitFor(() -> rows(first).size() == 2);
        assertEquals(Arrays.asList("Ganesh Aarti", "Shiv Aarti"), titles(first));
        // Once destroyed, the screen must not react to catalogue changes. The size changes to 4 MB
        // and the looper runs for a second, yet the stored size stays 3 MB.
        screen.pause().stop().destroy();
        catalogue(json.replace("3 MB", "4 MB"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
        assertEquals("3 MB", db.getAudioDetails("Shiv Aarti").getSize());

        // A new opening reads the 5 MB version; Shiv Aarti sorts after Ganesh Aarti, so the wait
        // watches row 1.
        catalogue(json.replace("3 MB", "5 MB"));
        final ManageAudioActivity second = Host.openManageAudio();
        Host.waitFor(() -> text(rows(second).get(1), R.id.audio_size).equals("Size : 5 MB"));
        assertEquals(2, rows(second).size());
        // The update replaces the row by title instead of adding one, so Shiv Aarti is counted
        // once. The table holds the 10 bundled rows plus the 2 catalogue rows, which makes 12.
        assertEquals(1, db.getAudiosCount("Shiv Aarti"));
        assertEquals("5 MB", db.getAudioDetails("Shiv Aarti").getSize());
        assertEquals(12, db.getAudiosCount());
        db.close();
    }

    @Test
    public void offlineSkipsTheFetchAndShowsTheRedToast() throws Exception {
        Host.seed(audio("Durga Aarti", "AARTI", "2 MB", "http://localhost/durga.mp3"));
        catalogue("{\"AartinMantra\": {\"k\": {\"title\": \"Shiv Aarti\"}}}");
        // A null active network makes the screen treat the device as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);

        final ManageAudioActivity activity = Host.openManageAudio();
        // The sleep gives any background fetch time to finish, so a missing Shiv Aarti row means
        // no fetch ran rather than a slow one. waitFor with a true condition then runs the main
        // looper once.
        Thread.sleep(200);
        Host.waitFor(() -> true);

        assertEquals(Arrays.asList("Durga Aarti"), titles(activity));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(activity.getString(R.string.check_internet_text), ShadowToast.getTextOfLatestToast());
        // The cast to TextView and the background read rely on the view that Host.ToastWithView
        // attaches to the toast.
        assertEquals(Color.RED, ((ColorDrawable) toast.getView().getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) toast.getView()).getCurrentTextColor());

        // A download tap while offline shows the same message again, which makes two toasts in
        // all.
        rows(activity).get(0).findViewById(R.id.downloadBtn).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.check_internet_text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Searches the view tree depth-first for the first SearchView and returns null when there is
     * none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void searchFiltersByTitleIgnoringCase() throws Exception {
        Host.seed(audio("Durga Aarti", "AARTI", "", ""), audio("Laxmi Aarti", "AARTI", "", ""),
                audio("Shiv Mantra", "MANTRA", "", ""));
        ManageAudioActivity activity = Host.openManageAudio();
        Host.waitFor(() -> true);
        SearchView search = searchView(activity.getWindow().getDecorView());

        // Matching ignores case: AARTI finds both titles containing Aarti, and Shiv Mantra drops
        // out. An empty query brings every row back.
        search.setQuery("AARTI", false);
        assertEquals(Arrays.asList("Durga Aarti", "Laxmi Aarti"), titles(activity));
        search.setQuery("", false);
        assertEquals(Arrays.asList("Durga Aarti", "Laxmi Aarti", "Shiv Mantra"), titles(activity));
    }

    @Test
    public void downloadWritesIntoTheFilesDirectoryOnly() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // For cut.mp3 a length of 0 announces a chunked body, and the handler throws after
            // five bytes without closing, so the response breaks off unfinished. Other paths get
            // exactly the five bytes of "chant".
            boolean cut = exchange.getRequestURI().getPath().equals("/cut.mp3");
            exchange.sendResponseHeaders(200, cut ? 0 : 5);
            OutputStream body = exchange.getResponseBody();
            body.write("chant".getBytes(StandardCharsets.UTF_8));
            body.flush();
            if (cut) {
                throw new IOException("connection lost");
            }
            body.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/om.mp3";
            // Title order puts ../../escape first, since '.' sorts before 'C' and 'O', then Cut
            // Test, then Om Test; this fixes the row indexes taken below.
            Host.seed(audio("Om Test", "MANTRA", "1 MB", url), audio("../../escape", "MANTRA", "1 MB", url),
                    audio("Cut Test", "MANTRA", "1 MB", url.replace("om.mp3", "cut.mp3")));
            ManageAudioActivity activity = Host.openManageAudio();
            View escape = rows(activity).get(0);
            View cut = rows(activity).get(1);
            View om = rows(activity).get(2);

            om.findViewById(R.id.downloadBtn).performClick();
            // Each download ends in exactly one toast, so the toast count marks when each step is
            // done.
            Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
            File file = file("MANTRA", "Om Test");
            assertEquals("chant", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download complete"));
            assertArrayEquals(DOWNLOADED, enabled(om));
            DBManager db = new DBManager(activity).open();
            AudioDetails stored = db.getAudioDetails("Om Test");
            // The stored local URI is the downloaded file's path, and the downloaded flag becomes
            // 1.
            assertEquals(Uri.parse(file.getPath()), stored.getLocalUri());
            assertEquals(1, stored.getIsDownloaded());

            // Resolved naively, MANTRA/../../escape.mp3 under the files directory would land in
            // its parent as escape.mp3. The test checks that no such file appears and that the row
            // stays not downloaded.
            escape.findViewById(R.id.downloadBtn).performClick();
            Host.waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertFalse(new File(activity.getFilesDir().getParentFile(), "escape.mp3").exists());
            assertEquals(0, db.getAudioDetails("../../escape").getIsDownloaded());

            cut.findViewById(R.id.downloadBtn).performClick();
            Host.waitFor(() -> ShadowToast.shownToastCount() == 3);
            // A broken transfer reports failure, keeps only download enabled, and leaves neither a
            // partial file nor a downloaded flag.
            assertEquals("Download failed...", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(DOWNLOAD_ONLY, enabled(cut));
            assertFalse(file("MANTRA", "Cut Test").exists());
            assertEquals(0, db.getAudioDetails("Cut Test").getIsDownloaded());
            db.close();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheFileAndRestoresDownload() throws Exception {
        // The file exists before seeding, and the row already records it with isDownloaded 1.
        File file = Host.downloaded("AARTI", "Durga Aarti");
        Host.seed(new AudioDetails("d", "Durga Aarti", "", "AARTI", "", "", "", Uri.parse(file.getPath()), 0, 1));
        View row = rows(Host.openManageAudio()).get(0);

        row.findViewById(R.id.deleteBtn).performClick();

        assertFalse(file.exists());
        assertArrayEquals(DOWNLOAD_ONLY, enabled(row));
        DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
        // Six AARTI rows with a local copy remain, the bundled ones, so the deleted entry no
        // longer counts.
        assertEquals(6, db.getLocalUriAudioDetails("AARTI").size());
        db.close();
    }

    @Test
    public void playToggleStartsAndStopsTheDownload() throws Exception {
        Host.seed(audio("Durga Aarti", "AARTI", "", ""));
        File file = Host.downloaded("AARTI", "Durga Aarti");
        ManageAudioActivity activity = Host.openManageAudio();
        // Registers a 1000 ms duration for the file's data source so the shadow MediaPlayer can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        View play = rows(activity).get(0).findViewById(R.id.playBtn);

        // Two taps on the same button switch playback of the shared player on and then off.
        play.performClick();
        assertTrue(MyPlayer.getPlayer().isPlaying());
        play.performClick();
        assertFalse(MyPlayer.getPlayer().isPlaying());
    }

    /**
     * Both the back key and the action bar's home item start the home screen and finish Manage
     * Audio.
     */
    @Test
    public void backAndUpStartMainAndLeave() {
        ManageAudioActivity back = Host.openManageAudio();
        back.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());

        ManageAudioActivity up = Host.openManageAudio();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(up).getNextStartedActivity().getComponent().getClassName());
        assertTrue(up.isFinishing());
    }

    /**
     * Only checks that the layout holds an AdView and that showInterstitial returns without
     * throwing.
     */
    @Test
    public void adsRunAgainstTheStandIn() {
        ManageAudioActivity activity = Host.openManageAudio();
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        activity.showInterstitial();
    }
}
