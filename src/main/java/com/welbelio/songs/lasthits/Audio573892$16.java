package com.welbelio.songs.lasthits;

/**
 * Passes a loaded playlist to track-info scheduling for the station captured at creation.
 */
final class Audio573892$16 implements PlaylistFetcher.PlaylistLoadListener {
    final Audio573892 activity;
    final AudioItem CurrentStation;

    Audio573892$16(Audio573892 audio573892, AudioItem audioItem) {
        this.activity = audio573892;
        this.CurrentStation = audioItem;
    }

    @Override
    public final void onPlaylistLoaded(StationPlaylist playlist) {
        this.activity.scheduleTrackInfo(this.CurrentStation, playlist);
    }

    @Override
    public final void onPlaylistError(String web, int error) {
        // Only error codes -3 and -1 keep the returned page text. Other errors are ignored.
        if (error == -3 || error == -1) {
            this.activity.lastHtml = web;
        }
    }
}
