/*
 * Launches the home screen, clicks through to Manage Audio and checks that the three titles of the
 * sample catalogue file appear in title order. The catalogue file is chosen through a system
 * property before launch and cleared in finally, so other tests run without it.
 */
package com.torvalio.saslabs.aartiomchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The start, also the README's start command: it prints the titles that Manage Audio lists. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensManageAudioWithTheRemoteCatalogue() throws Exception {
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, "stubs/sample-catalogue.json");
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            assertSame(main, MainActivity.getMainActivityInstance());
            ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
            // Robolectric records the intent instead of starting the activity, so the screen is
            // built and set up by hand from that intent.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(ManageAudioActivity.class.getName(), next.getComponent().getClassName());

            final ManageAudioActivity manageAudio =
                    Robolectric.buildActivity(ManageAudioActivity.class, next).setup().get();
            // Rows arrive only after the catalogue is read off the main thread, so the looper is
            // advanced until three rows show.
            Host.waitFor(() -> Host.rows(manageAudio).size() == 3);
            List<String> titles = Host.titles(manageAudio);
            System.out.println("Manage Audio lists: " + titles);
            assertEquals(Arrays.asList("Durga Aarti", "Laxmi Aarti", "Shiv Tandav Stotram"), titles);
        } finally {
            System.clearProperty(FirebaseDatabase.FILE_PROPERTY);
        }
    }
}
