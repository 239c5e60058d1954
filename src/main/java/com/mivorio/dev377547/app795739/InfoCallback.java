/*
 * Has one method, so an anonymous class is enough to receive results.
 */
package com.mivorio.dev377547.app795739;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread. A null info means
 * no tags could be read.
 */
interface InfoCallback {

    void onTrackInfo(TrackInfo info);
}
