package com.selvetec.krtube.net;

/**
 * Result of a WebParam request, called on the request's worker thread.
 */
public interface NetworkListener {
    /**
     * @param netCode the HTTP status, or -1 when no answer came
     * @param body    the answer's body, or null
     */
    void onResult(int netCode, String body);
}
