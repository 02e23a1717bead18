/*
 * Receives each NetRequest outcome on the worker thread that ran it.
 */
package com.vivo.unionsdk.network;

public interface DataLoadListener {
    void onDataLoadFailed(DataLoadError error);

    void onDataLoadSucceeded(LoadResult result);
}
