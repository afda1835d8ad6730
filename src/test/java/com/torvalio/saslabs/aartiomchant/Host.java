package com.torvalio.saslabs.aartiomchant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvalio.saslabs.aartiomchant.database.DBManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric lacks, and the app's start as a user takes it.
 */
public class Host {

    /** A device up to SDK 29 gives a text toast its view with android.R.id.message. */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {

        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getResources().getText(resId), duration);
        }

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
            return toast;
        }
    }

    static AudioDetails audio(String title, String genre, String size, String url) {
        return new AudioDetails(title, title, title, genre, url, size, title + " lyrics", null, 0, 0);
    }

    /** Stores entries as the app does, after the start that the database's creation needs. */
    static void seed(AudioDetails... audios) {
        DBManager db = new DBManager(Robolectric.setupActivity(MainActivity.class)).open();
        for (AudioDetails audio : audios) {
            db.addAudioDetails(audio);
        }
        db.close();
    }

    /** Where Manage Audio keeps an entry's download. */
    static File file(String genre, String title) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), genre + "/" + title + ".mp3");
    }

    /** A file standing where a download of the entry lands. */
    static File downloaded(String genre, String title) throws Exception {
        File file = file(genre, title);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), new byte[] {1});
        return file;
    }

    /** Launches the home screen and taps its control, as a user opens Manage Audio. */
    static ManageAudioActivity openManageAudio() {
        return startManageAudio().get();
    }

    static ActivityController<ManageAudioActivity> startManageAudio() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
        return Robolectric.buildActivity(ManageAudioActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Runs the main looper 10 ms a step until the background work has delivered; fails after 10 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The rows that the list shows, each as its adapter builds it. */
    static List<View> rows(ManageAudioActivity activity) {
        ListView list = activity.findViewById(R.id.audio_list);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    static List<String> titles(ManageAudioActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(text(row, R.id.audio_title));
        }
        return titles;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
