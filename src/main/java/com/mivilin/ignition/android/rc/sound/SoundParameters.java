/*
 * Mutable holder for the host's announced sound format: channels, sample rate, sample format,
 * geometry and decoding bandwidth, filled one setter at a time. Each field reads as zero until its
 * setter runs.
 */
package com.mivilin.ignition.android.rc.sound;

/**
 * The sound format that the host announces: channels, sample rate, sample format, geometry and
 * decoding bandwidth.
 */
class SoundParameters {
    /**
     * The setters do no checks: any int, including zero or a negative value, is stored as given.
     */
    private int numberOfChannels;
    private int sampleRate;
    private int sampleFormat;
    private int geometry;
    private int decodingBandwidth;

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleFormat() {
        return sampleFormat;
    }

    public void setSampleFormat(int sampleFormat) {
        this.sampleFormat = sampleFormat;
    }

    public void setGeometry(int geometry) {
        this.geometry = geometry;
    }

    public int getDecodingBandwidth() {
        return decodingBandwidth;
    }

    public void setDecodingBandwidth(int decodingBandwidth) {
        this.decodingBandwidth = decodingBandwidth;
    }
}
