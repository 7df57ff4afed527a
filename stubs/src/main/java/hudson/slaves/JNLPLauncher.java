// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.slaves;

/** An inbound agent, which connects over the TCP agent port or over WebSocket. */
public class JNLPLauncher extends ComputerLauncher {

    private boolean webSocket;

    public boolean isWebSocket() {
        return webSocket;
    }

    public void setWebSocket(boolean webSocket) {
        this.webSocket = webSocket;
    }
}
