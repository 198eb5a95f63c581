package com.app.network.common;

import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.ServerResponse;

//
// Replies of ApiClient: called on ApiClient's own thread, the function name passed along
//

public interface ApiCallback {

    void onSuccess(ApiResponse response, String function);

    void onError(ServerResponse response, String function);

    // Upload progress in percent of all files
    void onProgress(int progress, String function);
}
