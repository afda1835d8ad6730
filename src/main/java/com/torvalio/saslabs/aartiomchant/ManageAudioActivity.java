/*
 * Lets the user browse, search, download, play and delete audio tracks whose list comes from local
 * database rows, refreshed from a Firebase list. onCreate fills audioList from the database and,
 * when a network is available, starts GetSongsListAsynch, which registers a listener that keeps
 * replacing the list and storing each remote entry. audioListCache holds the full sorted copy that
 * search filters, while audioList is the same object the adapter shows, so it is changed in place.
 * Each row checks for filesDir/genre/title.mp3 to decide which buttons are live, and
 * DownloadFilesTask writes that file and records its Uri. Interstitial ads are requested after a
 * download and shown once loaded.
 */
package com.torvalio.saslabs.aartiomchant;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torvalio.saslabs.aartiomchant.database.DBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManageAudioActivity extends AppCompatActivity {

    ListView audioListView;
    TextView noRecordsDisplayTxt;

    /**
     * The adapter is built on this exact list, so clearing or refilling it changes what the
     * ListView shows.
     */
    List<AudioDetails> audioList = new ArrayList<>();
    /**
     * Full sorted copy that search reads from; it is refreshed whenever audioList is replaced by a
     * full load.
     */
    List<AudioDetails> audioListCache = new ArrayList<>();

    AudioListAdapter audioListAdapter;
    DBManager db = new DBManager(this);

    private Menu menu;

    /**
     * Kept as a field so the Firebase listener can keep refilling it after doInBackground has
     * returned.
     */
    final List<AudioDetails> response = new ArrayList<>();

    /** The remote listener, removed in onDestroy so a closed screen no longer hears of changes. */
    private volatile ValueEventListener songsListener;

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_audio);


        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAdView = findViewById(R.id.adView);
        loadAd();

        noRecordsDisplayTxt = findViewById(R.id.noRecordsDisplayTxt);
        audioListView = findViewById(R.id.audio_list);

        // Without a connection no remote fetch is started, and the list holds only the database
        // rows.
        if(isNetworkAvailable()) {
            new GetSongsListAsynch().execute();
        }
        else {
            showNoInternetToastMessage();
        }

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                RequestNewInterstitial();
            }
        });

        // setAdListener keeps a single listener, so this one is the listener the ad ends up with:
        // any interstitial shows as soon as it finishes loading.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitialAd.show();
            }
        });
        db.open();
        List<AudioDetails> audios = db.getAllAudios();
        db.close();

        for (AudioDetails tmpAudioDetails : audios) {
            // Only rows whose isDefault is 0 are listed.
            if(tmpAudioDetails.getIsDefault() == 0) {
                audioList.add(tmpAudioDetails);
            }
        }

         /* Setup the adapter */
        audioListAdapter = new AudioListAdapter(audioList);
        audioListView.setAdapter(audioListAdapter);
        // This tests the whole database result, default rows included, so the empty message shows
        // only when the table returned nothing at all.
        if(audios.isEmpty()) {
            noRecordsDisplayTxt.setVisibility(View.VISIBLE);
        }
        else {
            // Sorted before copying, so the cache and the list start with the same title order.
            Collections.sort(audioList, new SortAudio());
            audioListCache.addAll(audioList);
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(),
                MainActivity.class);
        startActivity(i);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (songsListener != null) {
            FirebaseDatabase.getInstance().getReference("AartinMantra").removeEventListener(songsListener);
        }
        super.onDestroy();
    }

    /* For Search Bar to list the audio files */
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);
        this.menu = menu;

        // The SearchView is wired only on API 11 and later; on older versions the menu is inflated
        // without a text listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            SearchManager searchManager = (SearchManager)
                    getSystemService(Context.SEARCH_SERVICE);


            SearchView searchView = (SearchView)
                    menu.findItem(R.id.search).getActionView();

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on each keystroke rather than on submit.
                    filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves the submit to the SearchView's default handling.
                    return false;
                }
            });
        }

        return true;

    }

    /**
     * Builds a new list of cached entries whose lowercased title contains the lowercased text,
     * then copies it into the shown list. For titles "Om Jai" and "Aarti" and text "OM", only "Om
     * Jai" stays; an empty text matches every title and restores the full list. The cache is never
     * changed here, so earlier filters do not narrow later ones.
     */
    void filter(String text){
        List<AudioDetails> temp = new ArrayList<>();
        for(AudioDetails d: audioListCache){
            if(d.getTitle().toLowerCase().contains(text.toLowerCase())){
                temp.add(d);
            }
        }
        //update list adapter
        audioListAdapter.audioList(temp);
    }


    /*
     * Handle the home (up) button by going back to the main screen.
      */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button reopens the main screen and finishes this one.
        switch (item.getItemId()) {
            case android.R.id.home:
                    Intent i = new Intent(this, MainActivity.class);
                    startActivity(i);
                    finish();
                    return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Check for internet availability **/
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null with no active network, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showNoInternetToastMessage () {
        Toast noInternetToast = Toast.makeText(getApplicationContext(),
                R.string.check_internet_text,
                Toast.LENGTH_LONG);
        // Restyles the toast's message text to bold white and its background to red before showing
        // it.
        TextView tvNoInternet = noInternetToast.getView().findViewById(android.R.id.message);
        tvNoInternet.setTextColor(Color.WHITE);
        tvNoInternet.setTypeface(null, Typeface.BOLD);
        noInternetToast.getView().setBackgroundColor(Color.RED);
        noInternetToast.show();
    }

    private void loadAd() {
        // Banner request; the listed device IDs are registered to receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("2E8444F031A51180CB64EF1D46EE9327")
                .addTestDevice("2BA22FC30DA4F03E06634E4173780473")
                .addTestDevice("64BD254B832FB92D79A0A16BEC9E30EE")
                .build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Shows a loaded interstitial; otherwise starts a load, and the onAdLoaded listener shows it
     * once it arrives.
     */
    public void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            RequestNewInterstitial();
        }
    }

    public void RequestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("2E8444F031A51180CB64EF1D46EE9327")
                .addTestDevice("2BA22FC30DA4F03E06634E4173780473")
                .addTestDevice("64BD254B832FB92D79A0A16BEC9E30EE")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Registers a Firebase listener in the background and hands the listener's results to
     * onPostExecute to refresh the list.
     */
    private class GetSongsListAsynch
            extends AsyncTask <AudioDetails, Integer, List<AudioDetails>> {

        protected List<AudioDetails> doInBackground(AudioDetails...params) {

            // The listener stays registered until onDestroy removes it. Firebase calls onDataChange
            // on the main thread, usually after onPostExecute has run, and again on every later
            // change; each call refills response, writes each child to the database and refreshes
            // the list.
            songsListener = FirebaseDatabase.getInstance().getReference("AartinMantra")
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            response.clear();
                            for(DataSnapshot audioSnapshot : dataSnapshot.getChildren()) {
                                // Each child is mapped onto an AudioDetails by matching field
                                // names.
                                AudioDetails audio = audioSnapshot.getValue(AudioDetails.class);
                                response.add(audio);
                                db.open();
                                db.addAudioDetails(audio);
                                db.close();
                            }
                            // Called directly from the listener, on the main thread, to reuse the
                            // list refresh and database write for every later change.
                            onPostExecute(response);
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
            return response;
        }

        @Override
        protected void onPostExecute (List<AudioDetails> response) {
            // An empty result leaves the current list and cache as they are, so an early call
            // before any data arrives clears nothing.
            if(!response.isEmpty()) {
                audioList.clear();
                audioList.addAll(response);
                // The cache is refilled from the sorted list so a search after a remote update
                // sees the new entries.
                Collections.sort(audioList, new SortAudio());
                audioListCache.clear();
                audioListCache.addAll(audioList);
            }

            db.open();
            for (AudioDetails tmpDet : response) {
                db.addAudioDetails(tmpDet);
            }
            db.close();

            audioListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row adapter over the activity's list. getCount and getView read filteredData, which starts
     * as the same list object as myAudioList and audioList, so in-place changes show up after
     * notifyDataSetChanged.
     */
    public class AudioListAdapter extends BaseAdapter implements Filterable {

        List<AudioDetails> myAudioList;
        private List<AudioDetails> originalData = null;
        private List<AudioDetails> filteredData = null;
        private ItemFilter mFilter = new ItemFilter();

        public AudioListAdapter(List<AudioDetails> audioList) {

            myAudioList = audioList;

            this.originalData = audioList;
            this.filteredData = audioList;
        }

        public int getCount() {

            return filteredData.size();
        }

        public AudioDetails getItem(int position) {

            return filteredData.get(position);
        }

        public long getItemId(int position) {

            // Every row reports id 0.
            return 0;
        }

        /**
         * Replaces the shared list's contents in place and redraws. temp must be a different list
         * from myAudioList, or the clear would empty it before the copy.
         */
        public void audioList(List<AudioDetails> temp) {
            myAudioList.clear();
            myAudioList.addAll(temp);
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.audio_list_layout, null);

            TextView audioTitle = view.findViewById(R.id.audio_title);
            TextView audioGenere = view.findViewById(R.id.audio_genere);
            TextView audioSize = view.findViewById(R.id.audio_size);
            // Rows are inflated fresh on each call, so the button states below are rebuilt from
            // the file on disk every time a row is drawn.
            final AudioDetails currentAudioDetails = filteredData.get(position);
            audioTitle.setText(currentAudioDetails.getTitle());
            audioGenere.setText("Category : "+ currentAudioDetails.getGenere());
            audioSize.setText("Size : "+currentAudioDetails.getSize());

            final ImageButton downloadBtn = view.findViewById(R.id.downloadBtn);
            final ImageButton deleteBtn = view.findViewById(R.id.deleteBtn);
            final ToggleButton playBtn = view.findViewById(R.id.playBtn);
            // Order matters: DownloadFilesTask reads index 0 as download, 1 as delete and 2 as the
            // play toggle.
            final Object[] buttons = {downloadBtn, deleteBtn, playBtn};

            // Expected download location: filesDir/genre/title.mp3, for example files/Aarti/Om
            // Jai.mp3.
            final String path = new File(getFilesDir().toString(), currentAudioDetails.getGenere())
                    + File.separator
                    + currentAudioDetails.getTitle()+".mp3";
            final File tmpFile = new File(path);
            // A path that resolves outside filesDir is treated as not downloaded, so delete and
            // play stay disabled for it.
            final boolean inFilesDir = isWithinDir(getFilesDir(), tmpFile);

            // A downloaded track greys out the download button; otherwise delete and play are
            // greyed out.
            if (inFilesDir && tmpFile.exists()) {
                downloadBtn.setBackgroundResource(R.mipmap.ic_cloud_done);
                downloadBtn.setEnabled(false);
                downloadBtn.setAlpha(0.2f);
            } else {
                deleteBtn.setEnabled(false);
                playBtn.setEnabled(false);

                deleteBtn.setAlpha(0.2f);
                playBtn.setAlpha(0.2f);
            }

            downloadBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if(isNetworkAvailable()) {
                                downloadBtn.setBackgroundResource(R.drawable.loading_circle);
                                Animation rotateAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
                                // The spinner repeats until DownloadFilesTask's onPostExecute
                                // stops it.
                                rotateAnim.setRepeatCount(Animation.INFINITE);
                                downloadBtn.setAnimation(rotateAnim);
                                rotateAnim.start();

                                new DownloadFilesTask(buttons, rotateAnim).execute(currentAudioDetails);
                            }
                            else {
                                showNoInternetToastMessage();
                            }
                        }
                    }
            );

            deleteBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Rechecks the file at click time, since it may have been removed
                            // after the row was drawn.
                            if (inFilesDir && tmpFile.exists()) {
                                tmpFile.delete();
                                // The stored download state goes with the file; an empty Uri is
                                // stored as "", which the readers turn back into null.
                                currentAudioDetails.setLocalUri(Uri.EMPTY);
                                currentAudioDetails.setIsDownloaded(0);
                                db.open();
                                db.updateAudioDetailsLocalUri(currentAudioDetails);
                                db.close();
                                Toast.makeText(getApplicationContext(), "Deleted...", Toast.LENGTH_SHORT).show();

                                // Restores the row to its not-downloaded state so it can be
                                // downloaded again.
                                deleteBtn.setEnabled(false);
                                deleteBtn.setAlpha(0.2f);
                                playBtn.setEnabled(false);
                                playBtn.setAlpha(0.2f);
                                downloadBtn.setBackgroundResource(R.mipmap.ic_cloud_download);
                                downloadBtn.setAlpha(1.0f);
                                downloadBtn.setEnabled(true);
                            }
                        }
                    }
            );

            playBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if(inFilesDir && tmpFile.exists()) {

                                // Each click replaces the shared MyPlayer instance with one for
                                // this file; the toggle's new checked state then decides start or
                                // stop.
                                MyPlayer.getPlayerInstance(ManageAudioActivity.this,
                                        Uri.parse(path));

                                if (playBtn.isChecked()) {
                                    MyPlayer.getPlayer().start();
                                    playBtn.setBackgroundResource(R.mipmap.ic_pause_circle_filled);
                                } else {
                                    MyPlayer.getPlayer().stop();
                                    playBtn.setBackgroundResource(R.mipmap.ic_play_circle_filled);
                                }
                            }
                        }
                    }
            );
            return view;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }
        /**
         * performFiltering runs off the main thread on originalData, and publishResults runs on
         * the main thread.
         */
        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                final List<AudioDetails> list = originalData;

                int count = list.size();
                final ArrayList<AudioDetails> nlist = new ArrayList<AudioDetails>(count);

                for (int i = 0; i < list.size(); i++) {
                    // Same case-insensitive substring match as the activity's filter method.
                    if (originalData.get(i).getTitle().toLowerCase().contains(filterString))
                        nlist.add(originalData.get(i));
                }
                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After this, the adapter reads the new result list instead of the list it was
                // built with.
                filteredData = (ArrayList<AudioDetails>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Downloads one track's URL into filesDir/genre/title.mp3, stores the new local Uri, then
     * updates the row's three buttons.
     */
    private class DownloadFilesTask extends AsyncTask<AudioDetails, Integer, AudioDetails> {
        Object[] buttons;
        Animation rotateAnim;

        DownloadFilesTask(Object[] buttons, Animation rotateAnim){
            this.buttons = buttons;
            this.rotateAnim = rotateAnim;
        }

        protected AudioDetails doInBackground(AudioDetails...params) {

            final AudioDetails currentAudioDetails = params[0];

            try {

                final String saveFilePath = getFilesDir().toString();
                File dir = new File(saveFilePath, currentAudioDetails.getGenere());
                String fileName = currentAudioDetails.getTitle();

                String fullPath = dir + File.separator + fileName + ".mp3";
                // Both the genre folder and the final file must resolve inside filesDir, or the
                // download fails before any folder or file is created.
                if (!isWithinDir(getFilesDir(), dir) || !isWithinDir(getFilesDir(), new File(fullPath))) {
                    throw new IOException("Audio file path is outside the files directory");
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                URL url = new URL(currentAudioDetails.getUrl());
                URLConnection connection = url.openConnection();
                // Both streams are closed however the copy ends, and a file cut short is removed.
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(fullPath)) {

                    byte data[] = new byte[4096];
                    int count;

                    // read returns -1 at end of stream, which ends the loop; each pass writes only
                    // the count bytes just read.
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                    }
                } catch (IOException e) {
                    new File(fullPath).delete();
                    throw e;
                }

                // The database is updated only after the whole stream has been written. An
                // IOException skips this and returns null, so the download is not reported done.
                currentAudioDetails.setLocalUri(Uri.parse(fullPath));
                currentAudioDetails.setIsDownloaded(1);
                db.open();
                db.updateAudioDetailsLocalUri(currentAudioDetails);
                db.close();

            } catch (IOException e) {

                e.printStackTrace();
                // null is the failure signal that onPostExecute checks.
                return null;
            }
            return currentAudioDetails;
        }

        @Override
        protected void onPostExecute (final AudioDetails currentAudioDetails) {
            ManageAudioActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the endless rotation and detaches the animation so the button shows a
                    // still icon.
                    rotateAnim.setRepeatCount(0);
                    rotateAnim.cancel();
                    rotateAnim.reset();
                    ((ImageButton) buttons[0]).setAnimation(null);
                    // On failure only the icon is restored; the download button keeps its enabled
                    // state so it can be tried again.
                    if (currentAudioDetails == null) {
                        ((ImageButton) buttons[0]).setBackgroundResource(R.mipmap.ic_cloud_download);
                        Toast.makeText(getApplicationContext(), "Download failed...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ((ImageButton) buttons[0]).setBackgroundResource(R.mipmap.ic_cloud_done);
                    ((ImageButton) buttons[0]).setEnabled(false);
                    ((ImageButton) buttons[0]).setAlpha(0.2f);
                    ((ImageButton) buttons[1]).setEnabled(true);
                    ((ImageButton) buttons[1]).setAlpha(1.0f);
                    ((ToggleButton) buttons[2]).setEnabled(true);
                    ((ToggleButton) buttons[2]).setAlpha(1.0f);
                    Toast.makeText(getApplicationContext(), "Download complete...You can now listen to this song under '" + currentAudioDetails.getGenere() + "' tab on Home", Toast.LENGTH_SHORT).show();

                    // A completed download triggers an interstitial, shown now if one is loaded or
                    // else after it loads.
                    showInterstitial();
                }
            });
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. The trailing
     * separator keeps a sibling such as files2 from matching base files. With base /data/files,
     * genre "../x" resolves to /data/x and gives false; an IOException while resolving also gives
     * false.
     */
    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Orders by title using case-sensitive String.compareTo, so uppercase initials sort before
     * lowercase ones.
     */
    static class SortAudio implements Comparator<AudioDetails> {

        @Override
        public int compare(AudioDetails object1, AudioDetails object2) {
            // Reduces compareTo's result to -1, 0 or 1; "Aarti" against "Om" gives a negative
            // difference, so -1.
            if (object1.getTitle().compareTo(object2.getTitle())==0)
                return 0;
            else if (object1.getTitle().compareTo(object2.getTitle())>0)
                return 1;
            else
                return -1;
        }
    }
}
