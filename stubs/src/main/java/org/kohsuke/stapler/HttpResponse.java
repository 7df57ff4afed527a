// Stand-in for the Jenkins API (Stapler), which no registry here serves.
package org.kohsuke.stapler;

import java.io.IOException;

/** An answer that a web method returns and Stapler then writes out. */
public interface HttpResponse {

    void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException;
}
