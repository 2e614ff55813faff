package com.galrono.pixgram.service.music;

import java.util.ArrayList;

/**
 * A list of tracks, as a catalogue page or the device's music.
 */
public class TrackList extends ArrayList<Track> {
}
