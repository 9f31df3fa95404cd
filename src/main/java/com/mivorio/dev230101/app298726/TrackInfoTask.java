package com.mivorio.dev230101.app298726;

import android.os.AsyncTask;

// SKELETON: to be written by the track-info helper.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
}
