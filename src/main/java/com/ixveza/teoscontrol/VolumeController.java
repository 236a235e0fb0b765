package com.ixveza.teoscontrol;

/**
 * On the Bravia controller, "" means success and "An error occurred" means failure.
 */
public interface VolumeController {
    //Get current volume
    String getVolume();

    //Volume up
    String volumeUp();

    //Volume down
    String volumeDown();

    //Mute
    String mute();

    //Unmute
    String unmute();

    //Toggle mute, returns new mute state
    String toggleMute();

    String setVolume(int volumeStep);
}
