// Stand-in for the Facebook SDK's HttpMethod: GET is the one used.
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET here; the SDK also has POST and DELETE.
     */
    GET
}
