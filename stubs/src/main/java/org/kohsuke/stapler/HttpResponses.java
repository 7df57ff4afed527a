// Stand-in for the Jenkins API (Stapler), which no registry here serves.
package org.kohsuke.stapler;

/** Ready-made answers for web methods. */
public final class HttpResponses {

    private HttpResponses() {}

    /** Renders {@code view} of {@code it}; here the response keeps which view that is. */
    public static HttpResponse forwardToView(Object it, String view) {
        return (req, rsp, node) -> rsp.forward(it, view, req);
    }
}
