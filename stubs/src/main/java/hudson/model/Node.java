// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.model;

import hudson.FilePath;

/** A machine's configuration: here only its root folder. */
public class Node {

    private final FilePath rootPath;

    public Node(FilePath rootPath) {
        this.rootPath = rootPath;
    }

    /** The node's root folder, or null when it is not connected. */
    public FilePath getRootPath() {
        return rootPath;
    }
}
