/*
 * Passes downloaded marketing XML to the native marketing handler, queuing the call on the GL
 * thread rather than running it on the thread that delivers the download callback.
 */
package com.sylarix.lib;

import android.util.Log;

public class MarketingXmlDownloadListener implements DLTextFileTask.DownloadProgressListener {
    @Override
    public void onDownloadComplete(final String xmlData) {
        Sylarix.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Sylarix", "MarketingXmlDownloadListener triggered");
                SylarixMarketing.nativeOnMarketingXMLDownloadComplete(xmlData);
            }
        });
    }
}
