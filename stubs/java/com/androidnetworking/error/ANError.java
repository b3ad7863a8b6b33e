// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves:
// the error handed to onError for a non-2xx answer, a network failure or an unreadable body.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(int errorCode, String errorBody) {
        super("errorCode: " + errorCode + ", errorBody: " + errorBody);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
