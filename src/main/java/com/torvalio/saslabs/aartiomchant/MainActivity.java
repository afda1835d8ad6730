/*
 * Shows the home screen, whose only content is a button that starts the Manage Audio screen. It
 * publishes the most recently created instance through a static accessor for code that needs an
 * activity without holding one.
 */
package com.torvalio.saslabs.aartiomchant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The home screen. It keeps its instance for getMainActivityInstance() first thing in onCreate.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Replaced on each onCreate and never cleared here, so it can still point at an activity that
     * has been destroyed.
     */
    private static MainActivity mainActivityInstance;

    public static MainActivity getMainActivityInstance() {
        return mainActivityInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the instance is already visible to anything that runs
        // during the base class's creation.
        mainActivityInstance = this;
        super.onCreate(savedInstanceState);

        Button manageAudioBtn = new Button(this);
        manageAudioBtn.setText("Manage Audio");
        manageAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ManageAudioActivity.class));
            }
        });
        // The button is the content view's only child; tests reach it as child 0 of
        // android.R.id.content and click it.
        setContentView(manageAudioBtn);
    }
}
