package io.jenkins.plugins.specsmonitor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;

/**
 * The mounted volumes of the node, with their free space.
 *
 * <p>Reading one volume can stall instead of failing (an unreachable network share, for instance).
 * Every volume is therefore read on its own thread, all reads run in parallel, and one deadline
 * bounds the entire collection; whatever has not answered by then is missing from the result.
 * {@link Volume#isWorkspace()} marks the volume whose {@link FileStore} hosts the agent workspace.
 */
public final class StorageVolumes {

    private StorageVolumes() {}

    /**
     * Filesystem types that are kernel plumbing rather than storage. They are filtered out, except
     * for the store hosting the workspace, which is included regardless of its type.
     */
    private static final Set<String> PSEUDO_TYPES = Set.of(
            "proc", "sysfs", "devtmpfs", "devpts", "tmpfs", "ramfs", "cgroup", "cgroup2", "securityfs",
            "debugfs", "tracefs", "pstore", "bpf", "configfs", "fusectl", "mqueue", "hugetlbfs",
            "autofs", "binfmt_misc", "squashfs",
            "efivarfs", "nsfs", "devfs");

    /** Total budget for the whole collection; volumes that have not answered by then are left out. */
    static final long TIMEOUT_SECONDS = 12;

    /** One mounted volume, with its free space. */
    public static final class Volume implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String mount;
        private final String name;
        private final String type;
        /** The kind of drive as reported by {@link DriveTypes}; may be {@code null}. */
        private final String driveType;
        private final long totalBytes;
        private final long freeBytes;
        private final boolean readOnly;
        /** Whether the agent workspace lives on this volume. */
        private final boolean workspace;

        Volume(String mount, String name, String type, String driveType,
                long totalBytes, long freeBytes, boolean readOnly, boolean workspace) {
            this.mount = mount;
            this.name = name;
            this.type = type;
            this.driveType = driveType;
            this.totalBytes = totalBytes;
            this.freeBytes = freeBytes;
            this.readOnly = readOnly;
            this.workspace = workspace;
        }

        public String getMount() {
            return mount;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getDriveType() {
            return driveType;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isWorkspace() {
            return workspace;
        }

        public String getTotalDisplay() {
            return MemoryInfo.format(totalBytes);
        }

        public String getFreeDisplay() {
            // A negative free size is shown without a percentage.
            if (freeBytes < 0) {
                return MemoryInfo.format(freeBytes);
            }
            return MemoryInfo.format(freeBytes)
                    + (totalBytes > 0 ? " (" + percentFree() + "%)" : "");
        }

        /** Free space as a percentage of the volume, 0 when the OS reported no size. */
        public int percentFree() {
            // Floating point avoids integer truncation: 1 free of 3 total gives 33.
            return totalBytes > 0 ? (int) Math.round(100d * freeBytes / totalBytes) : 0;
        }
    }

    /** Volumes visible to the agent, in enumeration order. Must run on the node. */
    static List<Volume> collect(String workspacePath) {
        // One deadline for the whole collection. Every await uses only the time left, so n stalled
        // volumes cost about 12 seconds in total, not 12 each.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // A cached pool gives every task its own thread, so one stalled volume never queues the
        // others. Daemon threads do not keep the JVM alive if a read never returns.
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "specs-monitor storage lookup");
            t.setDaemon(true);
            return t;
        });
        try {
            // The workspace store is looked up in parallel too; each volume compares itself against it.
            Future<FileStore> workspace = executor.submit(() -> storeOf(workspacePath));
            List<Future<Volume>> lookups = new ArrayList<>();
            if (os.startsWith("windows")) {
                // Drive types are fetched once, in parallel. Each volume waits for them under the
                // same deadline.
                Future<Map<String, String>> types = executor.submit(DriveTypes::forWindows);
                for (File root : File.listRoots()) {
                    // "C:\" becomes "C". It is computed outside the lambda so that it can be
                    // captured.
                    String letter = root.getPath().substring(0, 1).toUpperCase(Locale.ROOT);
                    // Files.getFileStore runs inside the task because it can stall as well.
                    lookups.add(executor.submit(() -> read(Files.getFileStore(root.toPath()), root.getPath(),
                            await(workspace, deadline), (mount, device) -> {
                                Map<String, String> byLetter = await(types, deadline);
                                // If the drive types failed or came late, the volume is still
                                // listed, just without a drive type.
                                return byLetter == null ? null : byLetter.get(letter);
                            })));
                }
            } else {
                boolean mac = os.startsWith("mac");
                BiFunction<String, String, String> driveType = (mount, device) -> mac
                        ? DriveTypes.forMac(mount, device) : DriveTypes.forLinux(device);
                for (FileStore store : FileSystems.getDefault().getFileStores()) {
                    // On these platforms the mount point comes from the store's toString.
                    lookups.add(executor.submit(() -> read(store, mountPoint(store.toString()),
                            await(workspace, deadline), driveType)));
                }
            }
            List<Volume> volumes = new ArrayList<>();
            for (Future<Volume> lookup : lookups) {
                // Results keep enumeration order. Late or failed volumes come back null and are
                // left out. Once the deadline has passed, each remaining await returns at once.
                Volume volume = await(lookup, deadline);
                if (volume != null) {
                    volumes.add(volume);
                }
            }
            return volumes;
        } finally {
            // Interrupts any lookup still running so that a stalled read does not outlive the
            // call.
            executor.shutdownNow();
        }
    }

    /**
     * Reads one store; {@code null} for pseudo-filesystems, empty stores and mount points that are
     * not an existing directory.
     */
    private static Volume read(FileStore store, String mount, FileStore workspaceStore,
            BiFunction<String, String, String> driveType) throws IOException {
        // An unknown or late workspace store is null and marks no volume.
        boolean workspace = store.equals(workspaceStore);
        long total = store.getTotalSpace();
        // The workspace test comes first, so a workspace on tmpfs is still listed.
        if (total <= 0 || (!workspace && isPseudoFilesystem(store.type()))) {
            return null;
        }
        // Drops descriptions whose mount part does not resolve to an existing directory.
        if (!Files.isDirectory(Path.of(mount))) {
            return null;
        }
        return new Volume(mount, store.name(), store.type(),
                driveType.apply(mount, store.name()), total, store.getUsableSpace(), store.isReadOnly(),
                workspace);
    }

    /** The answer when it makes the deadline, {@code null} otherwise; a failed or late future is cancelled. */
    private static <T> T await(Future<T> future, long deadline) {
        try {
            // Clamped at 0: after the deadline, get returns a finished result or throws
            // TimeoutException immediately.
            return future.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Restores the flag and gives null without cancelling.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            future.cancel(true); // best effort
        }
        return null;
    }

    /** The store hosting {@code path}, or {@code null} when there is none or it cannot be read. */
    private static FileStore storeOf(String path) {
        if (path == null) {
            return null;
        }
        try {
            return Files.getFileStore(Path.of(path));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static boolean isPseudoFilesystem(String type) {
        // A null type counts as pseudo, so the store is dropped unless it is the workspace. The
        // match ignores case.
        return type == null || PSEUDO_TYPES.contains(type.toLowerCase(Locale.ROOT));
    }

    /**
     * The mount point from a {@link FileStore#toString()} of the form {@code MOUNTPOINT (DEVICE)}: the
     * part before the last {@code " ("}. Returns the whole description when there is no such part.
     */
    static String mountPoint(String fileStoreDescription) {
        // The last " (" is used because the mount point itself may contain one: "/mnt/a (b)
        // (/dev/sdb1)" gives "/mnt/a (b)". A description that starts with " (" is returned whole.
        int end = fileStoreDescription.lastIndexOf(" (");
        return end > 0 ? fileStoreDescription.substring(0, end) : fileStoreDescription;
    }
}
