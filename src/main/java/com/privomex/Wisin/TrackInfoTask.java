package com.privomex.Wisin;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track-info dialog. The screens keep the running
 * lookup in a field of this type and stop it with cancel(true). A cancelled task reports nothing:
 * AsyncTask then calls onCancelled on the main thread instead of onPostExecute.
 *
 * @param <P> what the lookup reads: a stream URL or an asset's file descriptor.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
