/*
 * Pairs a bar slot index in the recording waveform with an age value.
 */
package com.pridedex.voicerecorder.ui.views.waveform;

public class Marker {

    public Marker(int pos, int age)
    {
        this.position = pos;
        this.age = age;
        label = null;
    }
    int position;
    int age;
    private String label;
}
