/*
 * Closes the track info progress dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev781143.app1025426;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio586917 owner;

    UnableToGetInfoRunnable(final Audio586917 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio586917.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
