// Stand-in for the cloud-storage upload SDK (com.qiniu.android): an upload's progress, percent
// from 0 to 1.
package com.qiniu.android.storage;

public interface UpProgressHandler {

    void progress(String key, double percent);
}
