/*
 * Runnable that removes dialog 3 on the outer screen and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev781143.app1025426;

import android.widget.Toast;

final class Audio586533TrackInfoErrorTask implements Runnable {

    final Audio586533 outer;

    Audio586533TrackInfoErrorTask(Audio586533 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
