package com.mivorio.dev377547.app795739;

import android.os.AsyncTask;

/**
 * A running track-info lookup. A screen keeps it only to cancel it; a cancelled task calls back
 * nothing, because results are delivered from onPostExecute, which AsyncTask skips once cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
