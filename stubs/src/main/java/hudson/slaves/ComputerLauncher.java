// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.slaves;

/** How the controller starts or accepts an agent. */
public abstract class ComputerLauncher {}
