package com.galrono.pixgram.service.music;

/**
 * A music track: from the catalogue (its audio URL and page) or on the device (its file path).
 * A catalogue track gets its path once it is downloaded.
 */
public class Track {
    private final String name;
    private final String artist;
    private final String album;
    private final String coverUrl;
    private final String url;
    private final String linkUrl;
    private String path;

    public Track(String name, String artist, String album, String coverUrl, String url,
            String linkUrl, String path) {
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.coverUrl = coverUrl;
        this.url = url;
        this.linkUrl = linkUrl;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
