// Stand-in for the cloud-storage upload SDK (com.qiniu.android): an upload's options. The local
// replacement uses the progress handler and the cancellation signal; params, mimeType and checkCrc
// are accepted and unused.
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {

    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
            UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
