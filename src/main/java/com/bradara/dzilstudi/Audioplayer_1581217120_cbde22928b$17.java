package com.bradara.dzilstudi;

final class Audioplayer_1581217120_cbde22928b$17 implements TrackInfoListener {
  final Audioplayer_1581217120_cbde22928b outer;  // outer class instance. Implicit field.
  final AudioItem item;  // captured local variable. Implicit field.
  
  Audioplayer_1581217120_cbde22928b$17(final Audioplayer_1581217120_cbde22928b outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Runs with or without track info; absent info leaves artist, album and genre empty rather
    // than stale from an earlier share.
    outer.removeDialog(3);
    outer.onStopIfPlaying();
    outer.shareTitle = item.title;
    if (trackInfo != null) {
      outer.shareArtist = trackInfo.artist;
      outer.shareAlbum = trackInfo.album;
      outer.shareGenre = trackInfo.genre;
    }
    else {
      outer.shareArtist = "";
      outer.shareAlbum = "";
      outer.shareGenre = "";
    }
    outer.shareComment = "";
    outer.shareFileName = item.fileName;
    // Share fields are filled first because the download and dialog 2 read them.
    outer.downloadShareMessage();
    outer.shareRequested = true;
    outer.onReturnFromFullScreenActivity();
    outer.showDialog(2);
  }
}
