// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.model;

/** A tab on an object's page; a null icon hides it. */
public interface Action {

    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}
