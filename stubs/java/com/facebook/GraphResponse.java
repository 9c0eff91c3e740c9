// Stand-in for the Facebook SDK's GraphResponse: the raw body of a Graph reply, null when the request failed.
package com.facebook;

public class GraphResponse {
    private final String rawResponse;

    public GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
