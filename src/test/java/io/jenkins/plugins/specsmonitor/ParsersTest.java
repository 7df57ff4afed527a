/*
 * Feeds fixed command output to each static parser and checks what comes out, so the parsing rules
 * can be tested without running the probes. Most inputs mix useful lines with noise, such as
 * headers, blank lines, failure messages, unknown values and malformed rows, to pin down what gets
 * skipped. Only the last test runs real shell commands, through CommandRunner.
 */
package io.jenkins.plugins.specsmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The parsers of each probe's output, on fixed command output. */
class ParsersTest {

    @Test
    void connectedUsersFromQueryUser() {
        // The header row is skipped and the leading '>' of the current session is removed. A row
        // without a session name gives only its state as detail, and blank or too-short rows are
        // dropped. The "No User exists" message and null output both give an empty list.
        var sessions = ConnectedUsers.fromQueryUser(String.join("\r\n",
                " USERNAME              SESSIONNAME        ID  STATE   IDLE TIME  LOGON TIME",
                ">administrator         console             1  Active      none   12/17/2026 9:00 AM",
                " bob                                       2  Disc        1:05   12/17/2026 8:00 AM",
                "", " short"));
        assertEquals(List.of("administrator", "bob"), sessions.stream().map(ConnectedUsers.Session::getUser).toList());
        assertEquals(List.of("console, Active", "Disc"),
                sessions.stream().map(ConnectedUsers.Session::getDetail).toList());
        assertTrue(ConnectedUsers.fromQueryUser("No User exists for *").isEmpty());
        assertTrue(ConnectedUsers.fromQueryUser(null).isEmpty());
    }

    @Test
    void connectedUsersFromWhoJoinsTerminals() {
        // Lines for the same user merge into one session, kept in first-seen order. Each terminal
        // becomes "terminal, since time", plus the parenthesised origin when present, and the
        // parts are joined with "; ". Trailing blank lines are ignored.
        var sessions = ConnectedUsers.fromWho("alice    tty1         2026-12-17 09:00\n"
                + "bob      pts/1        2026-12-17 10:00 (10.0.0.5)\n"
                + "alice    pts/0        2026-12-17 09:05 (192.168.1.4)\n\n");
        assertEquals(2, sessions.size());
        assertEquals("alice", sessions.get(0).getUser());
        assertEquals("tty1, since 2026-12-17 09:00; pts/0, since 2026-12-17 09:05 (192.168.1.4)",
                sessions.get(0).getDetail());
        assertEquals("pts/1, since 2026-12-17 10:00 (10.0.0.5)", sessions.get(1).getDetail());
    }

    @Test
    void driveTypes() {
        // Drive letters are upper-cased and the media type is trimmed and matched regardless of
        // case, with an NVMe bus added in parentheses. "Unspecified" media, an empty letter and a
        // row without fields are all dropped.
        assertEquals(Map.of("C", "SSD (NVMe)", "D", "HDD", "E", "SSD"),
                DriveTypes.fromPowerShell("c|SSD|NVMe\r\nD|HDD|SATA\r\nE| ssd |\r\nF|Unspecified|USB\r\n|SSD|SATA\r\nG"));
        // A rotational flag of 1 means HDD and 0 means SSD; the second argument adds the NVMe
        // note. Any other value gives null.
        assertEquals("HDD", DriveTypes.fromRotational("1\n", true));
        assertEquals("SSD (NVMe)", DriveTypes.fromRotational("0\n", true));
        assertEquals("SSD", DriveTypes.fromRotational("0", false));
        assertNull(DriveTypes.fromRotational("2", false));
        // The "Solid State" value decides: Yes gives SSD, No gives HDD, and anything else gives
        // null. A tmpfs file system gives no drive type.
        assertEquals("SSD", DriveTypes.fromDiskutil("   Device Node: /dev/disk3s1\n   Solid State:   Yes\n"));
        assertEquals("HDD", DriveTypes.fromDiskutil("   Solid State:   No\n"));
        assertNull(DriveTypes.fromDiskutil("   Solid State:   Info not available\n"));
        assertNull(DriveTypes.forLinux("tmpfs"));
    }

    @Test
    void gpuFromEachPlatform() {
        // The first VGA or 3D line wins. Its revision suffix is removed, and the short name drops
        // the vendor prefix.
        var lspci = GpuInfo.fromLinuxLspci("00:02.0 VGA compatible controller: Intel Corporation UHD Graphics 630 (rev 02)\n"
                + "01:00.0 3D controller: NVIDIA Corporation GA102 [GeForce RTX 3080 Lite Hash Rate] (rev a1)\n");
        assertEquals("Intel Corporation UHD Graphics 630", lspci.getName());
        assertEquals("UHD Graphics 630", lspci.getShortName());
        // The adapter under a ROOT device ID is passed over, and the display comes from the third
        // adapter, not the second.
        assertEquals("RTX 3060 Ti", GpuInfo.fromWindows("Microsoft Basic Display Adapter\tROOT\\BASICDISPLAY\\0000\n"
                + "Intel(R) UHD Graphics 770\tPCI\\VEN_8086&DEV_4680\n"
                + "NVIDIA GeForce RTX 3060 Ti\tPCI\\VEN_10DE&DEV_2489\n").getDisplay());
        // An adapter with an empty device ID loses to one with a PCI ID, but it is kept when it is
        // the only adapter listed.
        assertEquals("Intel(R) UHD Graphics 770", GpuInfo.fromWindows("Parsec Virtual Display Adapter\t\n"
                + "Intel(R) UHD Graphics 770\tPCI\\VEN_8086&DEV_4680\n").getName());
        assertEquals("Parsec Virtual Display Adapter", GpuInfo.fromWindows("Parsec Virtual Display Adapter\n").getName());
        // The failure line is skipped, and the short name drops the part after the model's hyphen.
        assertEquals("Tesla V100", GpuInfo.fromNvidiaSmi("NVIDIA-SMI has failed\nTesla V100-SXM2-16GB\n").getShortName());
        assertEquals("N/A", GpuInfo.fromNvidiaSmi(null).getName());
        assertEquals("Apple M2 Pro", GpuInfo.fromMacSystemProfiler("Graphics/Displays:\n\n    Apple M2 Pro:\n\n"
                + "      Chipset Model: Apple M2 Pro\n      Type: GPU\n").getName());
    }

    @Test
    void gpuShortNames() {
        // Short names drop vendor and brand words, shorten "with Max-Q Design" to "Max-Q" and
        // upper-case lower-case input. They also remove trademark marks and a trailing "Graphics".
        // A name that has only a chip code keeps that code.
        assertEquals("Quadro RTX 4000", new GpuInfo("NVIDIA Quadro RTX 4000").getShortName());
        assertEquals("RTX 2080 Max-Q", new GpuInfo("NVIDIA GeForce RTX 2080 with Max-Q Design").getShortName());
        assertEquals("RTX 3060 SUPER", new GpuInfo("geforce rtx 3060 super").getShortName());
        assertEquals("RX 7900 XTX", new GpuInfo("AMD Radeon RX 7900 XTX").getShortName());
        assertEquals("Arc A770", new GpuInfo("Intel(R) Arc(TM) A770 Graphics").getShortName());
        assertEquals("Navi 21", new GpuInfo("Advanced Micro Devices, Inc. [AMD/ATI] Navi 21").getShortName());
    }

    @Test
    void gpuScoreFromTheBundledData() {
        // Scores come from the bundled data. A bracketed name and its variant with an extra suffix
        // resolve to the same score. An unlisted adapter has a null score, and its tooltip is just
        // the name.
        assertEquals("5466", new GpuInfo("NVIDIA GeForce RTX 3080").getScore());
        // lspci's bracketed name, and a name known only by its short model name.
        assertEquals("5466", new GpuInfo("NVIDIA Corporation GA102 [GeForce RTX 3080]").getScore());
        assertEquals("5466", new GpuInfo("NVIDIA Corporation GA102 [GeForce RTX 3080 Lite Hash Rate]").getScore());
        assertEquals("NVIDIA GeForce RTX 4090 • Score: 13065", new GpuInfo("NVIDIA GeForce RTX 4090").getTooltip());
        assertNull(new GpuInfo("Intel Corporation UHD Graphics 630").getScore());
        assertEquals("Intel Corporation UHD Graphics 630", new GpuInfo("Intel Corporation UHD Graphics 630").getTooltip());
    }

    @Test
    void scoreCsvRules() throws Exception {
        // Traced: the header is skipped, and "A(R) Chip" keys to "a chip" with 10.5. "Skipped" has
        // an unreadable score and "Drop" gets a null key, so both are dropped. "a  chip"
        // normalises to the same key, and the first row wins, so 99 is ignored. "No score" has no
        // comma. "B, with comma" splits at its last comma.
        var scores = CpuScoreLookup.parseCsv(new StringReader("name,score\nA(R) Chip,10.5\nSkipped,n/a\nDrop,3\n"
                + "a  chip,99\nNo score\nB, with comma,2.5\n"),
                name -> name.startsWith("Drop") ? null : CpuScoreLookup.normalizeName(name));
        assertEquals(Map.of("a chip", new BigDecimal("10.5"), "b, with comma", new BigDecimal("2.5")), scores);
        // HALF_UP rounding turns 10.5 into 11 and 10.49 into 10.
        assertEquals("11", CpuScoreLookup.formatScore(new BigDecimal("10.5")));
        assertEquals("10", CpuScoreLookup.formatScore(new BigDecimal("10.49")));
        // The marks are removed after lower-casing, runs of spaces collapse to one, and the ends
        // are trimmed.
        assertEquals("intel core i7-9700k cpu @ 3.60ghz",
                CpuScoreLookup.normalizeName("  Intel(R) Core(TM)  i7-9700K CPU @ 3.60GHz "));
    }

    @Test
    void cpuFromEachPlatform() {
        // The indented "Model name" line is found anywhere in the output. Without it, the name is
        // "N/A".
        assertEquals("Neoverse-N1", CpuInfo.fromLscpu("Architecture:            aarch64\n"
                + "  Model name:            Neoverse-N1\n    Thread(s) per core:  1\n", 4).getName());
        assertEquals("N/A", CpuInfo.fromLscpu("Architecture: x86_64\n", 4).getDisplay());
        // The leading blank line is skipped, and only the first of the repeated processor names is
        // kept.
        assertEquals("Intel(R) Xeon(R) CPU E5-2680 v4 @ 2.40GHz", CpuInfo.fromPowerShell(
                "\r\nIntel(R) Xeon(R) CPU E5-2680 v4 @ 2.40GHz\r\nIntel(R) Xeon(R) CPU E5-2680 v4 @ 2.40GHz\r\n", 56)
                .getName());
        var mac = CpuInfo.fromSysctl("Apple M2 Pro\n", 12);
        assertEquals("Apple M2 Pro • 12 logical processors", mac.getTooltip());
        assertEquals("N/A", CpuInfo.fromSysctl(null, 1).getName());
    }

    @Test
    void ramFromPowerShell() {
        // Each row is capacity|speed|fallback speed|type code. Traced: a first speed of 0 falls
        // back to 4800, while 2133 is kept over 2400. The header row fails to parse and is
        // dropped, an unknown type code shows "N/A", and blank lines are ignored.
        var modules = RamSpecs.fromPowerShell("8589934592|3200|3200|26\r\n17179869184|0|4800|34\r\n"
                + "Capacity|x|y|z\r\n4294967296|2133|2400|99\r\n2147483648|800|800|19\r\n\r\n");
        assertEquals(4, modules.size());
        assertEquals(List.of("8.0 GB", "16.0 GB", "4.0 GB", "2.0 GB"),
                modules.stream().map(RamSpecs.Module::getSizeDisplay).toList());
        // SMBIOS type codes: 26 DDR4, 34 DDR5, 19 DDR2.
        assertEquals(List.of("DDR4", "DDR5", "N/A", "DDR2"),
                modules.stream().map(RamSpecs.Module::getTypeDisplay).toList());
        assertEquals(List.of("3200 MHz", "4800 MHz", "2133 MHz", "800 MHz"),
                modules.stream().map(RamSpecs.Module::getSpeedDisplay).toList());
    }

    @Test
    void ramFromDmidecodeAndSystemProfiler() {
        // The configured speed, 2933, is preferred over the rated 3200. An empty slot is dropped.
        // 8192 MB converts to 8 GiB, and an out-of-spec type becomes null. The second layout uses
        // a "Memory" size key with no speed, so the speed shows "N/A".
        var modules = RamSpecs.fromKeyValues("Memory Device\n\tSize: 16 GB\n\tType: DDR4\n\tSpeed: 3200 MT/s\n"
                + "\tConfigured Memory Speed: 2933 MT/s\nMemory Device\n\tSize: No Module Installed\n\tType: Unknown\n"
                + "\tSpeed: Unknown\nMemory Device\n\tSize: 8192 MB\n\tType: <OUT OF SPEC>\n\tSpeed: 2400 MT/s\n");
        assertEquals(2, modules.size());
        assertEquals(16L << 30, modules.get(0).getSizeBytes());
        assertEquals(2933, modules.get(0).getSpeedMhz());
        assertEquals(8L << 30, modules.get(1).getSizeBytes());
        assertNull(modules.get(1).getType());
        assertEquals(2400, modules.get(1).getSpeedMhz());
        var apple = RamSpecs.fromKeyValues("Memory:\n\n      Memory: 32 GB\n      Type: LPDDR5\n");
        assertEquals(32L << 30, apple.get(0).getSizeBytes());
        assertEquals("N/A", apple.get(0).getSpeedDisplay());
    }

    @Test
    void uptime() {
        // The first number is truncated, so 12345.67 gives 12345. Unreadable or null input gives
        // -1.
        assertEquals(12345, UptimeParser.fromSeconds("12345.67 54321.00\n"));
        assertEquals(-1, UptimeParser.fromSeconds("garbage"));
        assertEquals(-1, UptimeParser.fromSeconds(null));
        // Uptime is the current time minus the boot time: 1779126463 − 1779122863 = 3600. Output
        // without a boot time gives -1.
        assertEquals(3600, UptimeParser.fromMacBootTime("{ sec = 1779122863, usec = 0 } Mon", 1779126463));
        assertEquals(-1, UptimeParser.fromMacBootTime("{ sec = 1779122863, usec = 0 }", 1779122862));
        assertEquals(-1, UptimeParser.fromMacBootTime("nothing", 1));
        // Minutes are dropped once days show, and leftover seconds are truncated, so 12 minutes 59
        // seconds reads "12m".
        assertEquals("3d 4h", new UptimeInfo(3 * 86400 + 4 * 3600 + 59 * 60).getDisplay());
        assertEquals("5h 12m", new UptimeInfo(5 * 3600 + 12 * 60 + 30).getDisplay());
        assertEquals("12m", new UptimeInfo(12 * 60 + 59).getDisplay());
    }

    @Test
    void memoryFormat() {
        // 16384 MiB reads "16.0 GB". Counts under 1024 stay as plain bytes, and negative counts
        // read "N/A".
        assertEquals("16.0 GB", MemoryInfo.format(16384L << 20));
        assertEquals("1.5 KB", MemoryInfo.format(1536));
        assertEquals("512 B", MemoryInfo.format(512));
        assertEquals("N/A", MemoryInfo.format(-1));
    }

    @Test
    void versions() {
        // The tooltip keeps the full version, while the display keeps only the numeric dotted
        // part. Only the first line is read, so a warning line first gives "N/A", as does null.
        var git = VersionInfo.fromGit("git version 2.47.1.windows.1\r\n");
        assertEquals("2.47.1", git.getDisplay());
        assertEquals("2.47.1.windows.1", git.getTooltip());
        assertEquals("N/A", VersionInfo.fromGit("warning: x\ngit version 2.1").getDisplay());
        assertEquals("N/A", VersionInfo.fromGit(null).getDisplay());
        // The build-number form drops everything from its first dot, but a plain dotted version is
        // shown whole.
        assertEquals("3345", VersionInfo.fromRemoting("3345.vf95b_33261e8b_").getDisplay());
        assertEquals("4.13", VersionInfo.fromRemoting("4.13").getDisplay());
        assertEquals("21.0.5", VersionInfo.fromJvm(Runtime.Version.parse("21.0.5+11-LTS")).getDisplay());
        // A missing part counts as equal to zero, so 2.47 is older than 2.47.1 but 2.47.0 is not
        // older than 2.47. Parts compare as numbers, so 3.10 is newer than 3.9. A null version is
        // never older, and an eleven-digit part is not reported as older.
        assertTrue(VersionInfo.fromGit("git version 2.47").isOlderThan(VersionInfo.fromGit("git version 2.47.1")));
        assertFalse(VersionInfo.fromGit("git version 2.47.0").isOlderThan(VersionInfo.fromGit("git version 2.47")));
        assertFalse(new VersionInfo("3.10", null).isOlderThan(new VersionInfo("3.9", null)));
        assertFalse(new VersionInfo(null, null).isOlderThan(new VersionInfo("1", null)));
        assertFalse(new VersionInfo("99999999999", null).isOlderThan(new VersionInfo("1", null)));
        // Only the feature number is compared, so 21.0.5 is not older than 21.0.6.
        assertTrue(new VersionInfo("17.0.9", null).isFeatureOlderThan(new VersionInfo("21.0.1", null)));
        assertFalse(new VersionInfo("21.0.5", null).isFeatureOlderThan(new VersionInfo("21.0.6", null)));
    }

    @Test
    void commandRunner() {
        // Only standard output is returned. A non-zero exit gives null even after output, and so
        // does a missing program. One million bytes are read in full, which relies on the reader
        // thread draining the pipe while the command runs. The test needs sh, head and tr on the
        // machine.
        assertEquals("hello\n", CommandRunner.tryRun("sh", "-c", "echo hello; echo oops >&2"));
        assertNull(CommandRunner.tryRun("sh", "-c", "echo partial; exit 3"));
        assertNull(CommandRunner.tryRun("no-such-command-here"));
        assertEquals(1_000_000, CommandRunner.tryRun("sh", "-c", "head -c 1000000 /dev/zero | tr '\\0' x").length());
    }
}
