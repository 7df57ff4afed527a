package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;

/** How long a host has been running, shown in the uptime column. */
public class UptimeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long seconds;

    public UptimeInfo(long seconds) {
        this.seconds = seconds;
    }

    /** The two largest units: "3d 4h", "5h 12m", or "12m" under an hour. */
    public String getDisplay() {
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        return hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
    }

    @Override
    public String toString() {
        return getDisplay();
    }
}
