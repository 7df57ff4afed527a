// Stand-in for the Jenkins API (Stapler), which no registry here serves.
package org.kohsuke.stapler;

/** The request being answered; the plugin reads nothing from it. */
public interface StaplerRequest2 {}
