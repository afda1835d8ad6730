package com.torvalio.saslabs.aartiomchant;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * This class allows persisting of a MediaPlayer-Instance throughout the app...
 */
public class MyPlayer {

    /**
     * Single shared player. It is null until first created, and null again whenever creation
     * fails.
     */
    private static MediaPlayer player = null;

    // Returns the current shared player, which may be null.
    public static MediaPlayer getPlayer (){
        return player;
    }

    /**
     *
     * @param instance Context of the calling activity.
     *
     * @param rawResourceId R.raw.filename of the audio to be played
     *
     * @return player instance
     *
     * The function is synchronized to avoid multiple calls executed at the same time, which would intialize multiple players.
     * Thus it only allows for one Player.
     */
    public static synchronized MediaPlayer getPlayerInstance(Context instance, int rawResourceId){
        /* If the player is still alive and playing, stop it and drop it before creating a new one. */
        // Any previous player, playing or not, is released so its native resources go.
        MediaPlayer previous = MyPlayer.player;
        if(MyPlayer.player != null && MyPlayer.player.isPlaying()){
            MyPlayer.player.stop();
            MyPlayer.player = null;
        }
        if(previous != null){
            previous.release();
        }

        // MediaPlayer.create returns null when the source cannot be prepared, so getPlayer() may
        // then return null.
        MyPlayer.player =  MediaPlayer.create(instance, rawResourceId);

        return MyPlayer.player;
    }

    /**
     * Same as the above function, only that this time you can pass in the uri of downloaded MP3-file.
     */
    public static synchronized MediaPlayer getPlayerInstance(Context instance, Uri uri){
        // Only a playing player is stopped before being replaced; any previous one, paused or
        // stopped too, is released.
        MediaPlayer previous = MyPlayer.player;
        if(MyPlayer.player != null && MyPlayer.player.isPlaying()){
            MyPlayer.player.stop();
            MyPlayer.player = null;
        }
        if(previous != null){
            previous.release();
        }

        MyPlayer.player =  MediaPlayer.create(instance, uri);

        return MyPlayer.player;
    }

    /*
        Stops the given player if it is currently playing; it is not released or reset.
     */
    public static void stopPlaying(MediaPlayer player) {
        // After stop, a MediaPlayer must be prepared again before start can be called.
        if(player != null && player.isPlaying()){
            player.stop();
        }
    }
}
