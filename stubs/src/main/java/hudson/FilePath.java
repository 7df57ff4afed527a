// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson;

/** A path on a node, as that node sees it. */
public final class FilePath {

    private final String remote;

    public FilePath(String remote) {
        this.remote = remote;
    }

    /** The path on the node. */
    public String getRemote() {
        return remote;
    }
}
