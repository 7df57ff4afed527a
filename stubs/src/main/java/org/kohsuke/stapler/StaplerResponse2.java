// Stand-in for the Jenkins API (Stapler), which no registry here serves.
package org.kohsuke.stapler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/** The response being written; it keeps what was set so the caller can read the answer. */
public class StaplerResponse2 {

    private final StringWriter body = new StringWriter();
    private final PrintWriter writer = new PrintWriter(body, true);
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int status = 200;
    private String contentType;
    private String view;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public void sendError(int status, String message) {
        this.status = status;
        writer.print(message);
    }

    /** Renders {@code view} of {@code it} as the answer. */
    public void forward(Object it, String view, StaplerRequest2 request) {
        this.view = view;
    }

    public int getStatus() {
        return status;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        writer.flush();
        return body.toString();
    }

    /** The view forwarded to, or null when the answer was written directly. */
    public String getView() {
        return view;
    }
}
