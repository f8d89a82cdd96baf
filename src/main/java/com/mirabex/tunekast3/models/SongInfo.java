/*
 * Data holder filled from outside and read back through getters; url is the only field with a
 * setter, so callers can record the source address after parsing. getSize and getSong give indexed
 * access to the song list.
 */
package com.mirabex.tunekast3.models;

import java.util.List;

/**
 * One song's details as the song-info JSON carries them. line1 to line7 alternate label and value;
 * url is the address the details came from.
 */
public class SongInfo {

    private String url;
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String line6;
    private String line7;
    private String videoUrl;
    private String audioUrl;
    private String mercSongUrl;
    private String coverArt;
    private List<String> songs;

    public String getUrl() {
        return url;
    }

    /**
     * Lets a caller stamp the address the details were fetched from onto the parsed object, since
     * the JSON itself may not carry it.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine3() {
        return line3;
    }

    public String getLine4() {
        return line4;
    }

    public String getLine5() {
        return line5;
    }

    public String getLine6() {
        return line6;
    }

    public String getLine7() {
        return line7;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getMercSongUrl() {
        return mercSongUrl;
    }

    public String getCoverArt() {
        return coverArt;
    }

    /**
     * @return the number of songs, 0 when there are none
     */
    public int getSize() {
        // A missing list counts as 0, so a loop from 0 to getSize() runs no times instead of
        // throwing.
        return songs == null ? 0 : songs.size();
    }

    /**
     * Callers should check getSize first: the list is read directly, so an index outside 0 to
     * getSize()-1 throws, and a missing list throws even for index 0.
     */
    public String getSong(int index) {
        return songs.get(index);
    }
}
