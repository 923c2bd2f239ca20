package com.bradara.dzilstudi;

final class Audioplayer_1581217120_cbde22928b$16 implements DownloadTask.Listener {
  final Audioplayer_1581217120_cbde22928b outer;  // outer class instance. Implicit field.
  final AudioItem item;  // captured local variable. Implicit field.
  
  Audioplayer_1581217120_cbde22928b$16(final Audioplayer_1581217120_cbde22928b outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(final ShareVerseDownloader shareVerseDownloader) {
    // Passes the item captured when the download started, not whatever is current when it
    // finishes.
    outer.onShareVerseDownloaded(item, shareVerseDownloader);
  }
  
  @Override
  public final void onMessage(final String result, final int itemCount) {
    // Only the -3 and -1 item counts store the message; other counts are dropped.
    if (itemCount == -3 || itemCount == -1) {
      outer.shareMessage = result;
    }
  }
}
