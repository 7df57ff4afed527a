// Stand-in for the Jenkins API (remoting), which no registry here serves.
package hudson.remoting;

/** The remoting library's entry point; here only its version. */
public final class Launcher {

    /** The version of this remoting stand-in, in remoting's own format. */
    public static final String VERSION = "3345.vf95b_33261e8b_";

    private Launcher() {}
}
