/*
 * Gives the Unity player the whole window; super.onCreate runs first so the activity is
 * initialised before the player view is attached.
 */
package com.drariro.unitylocactivity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: creates the Unity player, which makes this activity
 * UnityPlayer.currentActivity, and shows it.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new UnityPlayer(this));
    }
}
