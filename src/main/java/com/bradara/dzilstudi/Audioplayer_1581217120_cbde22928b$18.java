package com.bradara.dzilstudi;

final class Audioplayer_1581217120_cbde22928b$18 implements Runnable {
  final Audioplayer_1581217120_cbde22928b outer;  // outer class instance. Implicit field.
  final AudioItem item;  // captured local variable. Implicit field.
  
  Audioplayer_1581217120_cbde22928b$18(final Audioplayer_1581217120_cbde22928b outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.onStopIfPlaying();
    outer.onReturnFromFullScreenActivity();
    outer.shareTitle = item.title;
    outer.shareArtist = "";
    outer.shareAlbum = "";
    outer.shareGenre = "";
    outer.shareComment = "";
    outer.shareFileName = item.fileName;
    // Fields are set before the download starts so it reads this item's values.
    outer.downloadShareMessage();
    outer.shareRequested = true;
    outer.showDialog(2);
  }
}
