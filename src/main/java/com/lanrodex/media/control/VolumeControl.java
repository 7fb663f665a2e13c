/*
 * Lowers an AudioPlayer to a fixed volume of 0.1 and later restores it to the music stream's
 * current level. The singleton keeps the first context and player it is given. The flag lets exit
 * undo only an enter that actually changed the volume.
 */
package com.lanrodex.media.control;

import android.content.Context;
import android.media.AudioManager;

import com.lanrodex.media.AudioPlayer;

public class VolumeControl {

    private static VolumeControl Instance = null;

    private boolean inLowVolumeMode = false;

    private final AudioManager audioManager;
    private final AudioPlayer audioPlayer;

    public static synchronized VolumeControl getInstance(Context context, AudioPlayer audioPlayer) {
        if(Instance==null) {
            Instance = new VolumeControl(context, audioPlayer);
        }
        return Instance;
    }

    private VolumeControl(Context context, AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void enterLowVolumeMode(){
        // Nothing changes when the level is already at or below 0.1, for example 1 of 15 steps
        // (about 0.067), and the flag stays false.
        if (getSystemVolume()>0.1f){
            audioPlayer.setVolume(.1f);
            inLowVolumeMode=true;
        }
    }

    public synchronized void exitLowVolumeMode(){
        if (inLowVolumeMode) {
            audioPlayer.setVolume(getSystemVolume());
            inLowVolumeMode=false;
        }

    }



    private float getSystemVolume(){
        // Gives the stream level as a fraction from 0 to 1, for example 7 of 15 steps is about
        // 0.47.
        return ((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/(float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

}
