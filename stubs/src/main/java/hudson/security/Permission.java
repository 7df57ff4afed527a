// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.security;

/** A permission that a viewer holds or lacks. */
public final class Permission {

    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
