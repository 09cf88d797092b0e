package com.CalviZa.sansinternet;

import android.os.AsyncTask;

/**
 * A background lookup of track info for the track info dialog, which the screen may cancel.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
