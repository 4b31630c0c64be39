package com.welbelio.songs.lasthits;

final class Audio573892$18 implements Runnable {
    final Audio573892 activity;
    final AudioItem CurrentStation;

    Audio573892$18(Audio573892 audio573892, AudioItem audioItem) {
        this.activity = audio573892;
        this.CurrentStation = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoProgress();
        this.activity.refreshTrackInfoDialog();
        this.activity.trackInfoTitle = this.CurrentStation.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.CurrentStation.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
