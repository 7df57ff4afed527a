// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.node_monitors;

/** A column of the Nodes list; its descriptor gathers the data from each node. */
public abstract class NodeMonitor {}
