package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the users currently logged in on the machine, one entry per user.
 */
public final class ConnectedUsers {

    private static final Pattern TOKEN = Pattern.compile("\\S+");

    private ConnectedUsers() {}

    /** One connected user. */
    public static final class Session implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String user;
        private final String detail;

        Session(String user, String detail) {
            this.user = user;
            this.detail = detail;
        }

        public String getUser() {
            return user;
        }

        public String getDetail() {
            return detail;
        }
    }

    /**
     * Any family other than the three handled yields an empty list without running a command. A
     * null result from tryRun is passed on, and both parsers turn it into an empty list.
     */
    static List<Session> collect(RemoteTarget.Family family) {
        switch (family) {
            case WINDOWS:
                return fromQueryUser(CommandRunner.tryRun("query", "user"));
            case LINUX:
            case MAC:
                return fromWho(CommandRunner.tryRun("who"));
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Parse the output of "query user", which lists every user logged on the machine. The header names
     * the fields and their column positions, so each user line is sliced into fixed-width columns; a
     * missing SESSIONNAME does not break the alignment.
     */
    static List<Session> fromQueryUser(String output) {
        List<Session> sessions = new ArrayList<>();
        if (output == null) {
            return sessions;
        }
        String[] lines = output.split("\\R");
        if (lines.length < 2) {
            return sessions;
        }
        // The header line is: USERNAME SESSIONNAME ID STATE IDLE TIME LOGON TIME.
        List<Integer> starts = new ArrayList<>();
        Matcher m = TOKEN.matcher(lines[0]);
        // Only the first five header tokens are read. The fifth one's start is used as the end of
        // the STATE column, so the columns after it are never sliced.
        while (m.find() && starts.size() < 5) {
            starts.add(m.start());
        }
        // A header with fewer than five tokens cannot be sliced into columns, so the whole output
        // is ignored.
        if (starts.size() < 5) {
            return sessions;
        }
        int sessionAt = starts.get(1);
        int idAt = starts.get(2);
        int stateAt = starts.get(3);
        int stateEnd = starts.get(4);

        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            // A line must reach past the ID column's start for the username and session slices to
            // fit. Blank lines are skipped.
            if (line.length() <= idAt || line.isBlank()) {
                continue;
            }
            // The username spot marks the current session with a leading ">".
            String user = line.substring(0, sessionAt).replace('>', ' ').trim();
            String session = line.substring(sessionAt, idAt).trim();
            String state = line.substring(stateAt, Math.min(stateEnd, line.length())).trim();
            if (!user.isEmpty()) {
                // Without a session name the detail is just the state, e.g. "Disc". Otherwise it
                // is "console, Active".
                String detail = session.isEmpty() ? state : session + ", " + state;
                sessions.add(new Session(user, detail));
            }
        }
        return sessions;
    }

    /** Parse the output of "who", joining a user's terminals into one entry. */
    static List<Session> fromWho(String output) {
        // Keeps users in the order they first appear. Repeated lines for one user add terminals to
        // the same entry.
        Map<String, List<String>> terminals = new LinkedHashMap<>();
        if (output != null) {
            for (String line : output.split("\\R")) {
                // The limit of 3 keeps the rest of the line, spaces included, as the third part
                // after user and terminal.
                String[] parts = line.trim().split("\\s+", 3);
                if (parts.length < 2 || parts[0].isEmpty()) {
                    continue;
                }
                String detail = parts.length > 2 ? parts[1] + ", since " + parts[2] : parts[1];
                terminals.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(detail);
            }
        }
        List<Session> sessions = new ArrayList<>();
        // One user's terminals are joined with "; ", e.g. "tty1; pts/0, since ...".
        terminals.forEach((user, details) -> sessions.add(new Session(user, String.join("; ", details))));
        return sessions;
    }
}
