package com.welbelio.songs.lasthits;

final class Audio573892$17 implements TrackInfoListener {
    final Audio573892 activity;
    final AudioItem CurrentStation;

    Audio573892$17(Audio573892 audio573892, AudioItem audioItem) {
        this.activity = audio573892;
        this.CurrentStation = audioItem;
    }

    /**
     * Progress dialog 3 is removed before dialog 2 is shown. A null info clears artist, album and
     * year to empty strings, so values from an earlier station do not remain. Title and
     * description always come from the station.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoProgress();
        this.activity.trackInfoTitle = this.CurrentStation.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.CurrentStation.description;
        this.activity.updateTrackInfoViews();
        // The flag is set before the dialog is refreshed and shown.
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
