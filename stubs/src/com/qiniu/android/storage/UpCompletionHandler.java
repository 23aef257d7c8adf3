// Stand-in for the cloud-storage upload SDK (com.qiniu.android): told once when an upload ends.
// response holds "key" (and "hash") when the file was stored, and is null otherwise.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {

    void complete(String key, ResponseInfo info, JSONObject response);
}
