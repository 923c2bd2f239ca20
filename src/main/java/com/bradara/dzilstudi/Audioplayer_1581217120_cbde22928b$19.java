package com.bradara.dzilstudi;

import android.widget.Toast;

final class Audioplayer_1581217120_cbde22928b$19 implements Runnable {
  final Audioplayer_1581217120_cbde22928b outer;  // outer class instance. Implicit field.
  
  Audioplayer_1581217120_cbde22928b$19(final Audioplayer_1581217120_cbde22928b outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
