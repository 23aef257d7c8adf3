// Stand-in for the cloud-storage upload SDK (com.qiniu.android): asked during an upload; true
// stops it.
package com.qiniu.android.storage;

public interface UpCancellationSignal {

    boolean isCancelled();
}
