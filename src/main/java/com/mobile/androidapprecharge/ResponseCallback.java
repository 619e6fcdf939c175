/*
 * Gets the response body on success, or onError without details on failure.
 */
package com.mobile.androidapprecharge;

public interface ResponseCallback {
    void onResponse(String responseData);

    void onError();
}
