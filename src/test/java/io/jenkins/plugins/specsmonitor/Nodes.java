/*
 * Builds Computer objects whose channel is a LocalChannel, so callables sent to them run inside
 * the test JVM. builtIn roots its node in the temporary directory. agent roots its node in the
 * working directory and takes the launcher and granted permissions from the caller.
 */
package io.jenkins.plugins.specsmonitor;

import hudson.FilePath;
import hudson.model.Computer;
import hudson.model.Node;
import hudson.remoting.LocalChannel;
import hudson.remoting.VirtualChannel;
import hudson.security.Permission;
import hudson.slaves.ComputerLauncher;
import hudson.slaves.SlaveComputer;

import java.util.Set;

/** Stand-in computers on this machine, as the controller joins them. */
final class Nodes {

    /**
     * The full set of permissions these computers grant: configure and extended read.
     */
    static final Set<Permission> ALL = Set.of(Computer.CONFIGURE, Computer.EXTENDED_READ);

    private Nodes() {}

    static Computer builtIn() {
        // The empty name gives this computer the built-in node's identity.
        return new Computer("", new Node(new FilePath(System.getProperty("java.io.tmpdir"))), new LocalChannel(), ALL);
    }

    static Agent agent(ComputerLauncher launcher, Set<Permission> granted) {
        return new Agent(launcher, granted);
    }

    /** An agent whose connection can be dropped, as when it goes offline. */
    static final class Agent extends SlaveComputer {
        /**
         * When set, getChannel returns null, which is how callers see an agent that has gone
         * offline.
         */
        boolean offline;

        Agent(ComputerLauncher launcher, Set<Permission> granted) {
            super("agent", new Node(new FilePath(System.getProperty("user.dir"))), new LocalChannel(), granted,
                    launcher);
        }

        @Override
        public VirtualChannel getChannel() {
            return offline ? null : super.getChannel();
        }
    }
}
