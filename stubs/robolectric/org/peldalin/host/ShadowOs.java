// Stand-in for the device's android.system.Os file calls, which Robolectric leaves doing nothing:
// the calls the app makes (open, read, write, close, fstat, lstat, fsync, rename, remove, chmod,
// fchmod) do the real work on the host's files. A regular file's descriptor is a RandomAccessFile's,
// so streams built on it work as on the device; a directory's is a bare one, good for fstat, fsync
// and close only. Registered in src/test/resources/robolectric.properties (shadows=).
package org.peldalin.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {
    private static final LinkOption[] NO_FOLLOW = {LinkOption.NOFOLLOW_LINKS};

    private static final class Open {
        final Path path;
        final RandomAccessFile file;

        Open(Path path, RandomAccessFile file) {
            this.path = path;
            this.file = file;
        }
    }

    private static final Map<FileDescriptor, Open> OPEN = new ConcurrentHashMap<>();

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Path target = Paths.get(path);
        boolean readOnly = (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY;
        try {
            if ((flags & OsConstants.O_NOFOLLOW) != 0 && Files.isSymbolicLink(target)) {
                throw new ErrnoException("open", OsConstants.ELOOP);
            }
            if ((flags & OsConstants.O_CREAT) != 0 && !Files.exists(target, NO_FOLLOW)) {
                // O_EXCL rests on createFile failing for an existing name, as open(2) does.
                try {
                    Files.createFile(target);
                    // The mode is set as given, with no umask applied, whereas open(2) clears the
                    // umask's bits from it.
                    Files.setPosixFilePermissions(target, permissions(mode));
                } catch (FileAlreadyExistsException raced) {
                    if ((flags & OsConstants.O_EXCL) != 0) throw raced;
                }
            } else if ((flags & OsConstants.O_CREAT) != 0 && (flags & OsConstants.O_EXCL) != 0) {
                throw new ErrnoException("open", OsConstants.EEXIST);
            }
            if (Files.isDirectory(target, NO_FOLLOW)) {
                if (!readOnly) throw new ErrnoException("open", OsConstants.EISDIR);
                FileDescriptor directory = new FileDescriptor();
                OPEN.put(directory, new Open(target, null));
                return directory;
            }
            // Any flags beyond those checked above, such as O_TRUNC and O_APPEND, have no effect
            // here, and "rw" creates a missing file even without O_CREAT, where open(2) would fail
            // with ENOENT.
            RandomAccessFile file = new RandomAccessFile(path, readOnly ? "r" : "rw");
            OPEN.put(file.getFD(), new Open(target, file));
            return file.getFD();
        } catch (IOException error) {
            throw errno("open", error);
        }
    }

    @Implementation
    protected static int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount)
            throws ErrnoException {
        try {
            // read(2) reports the end of the file as 0, RandomAccessFile as -1.
            return Math.max(0, file(fd, "read").read(bytes, byteOffset, byteCount));
        } catch (IOException error) {
            throw errno("read", error);
        }
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount)
            throws ErrnoException {
        try {
            file(fd, "write").write(bytes, byteOffset, byteCount);
            return byteCount;
        } catch (IOException error) {
            throw errno("write", error);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        Open open = OPEN.remove(fd);
        try {
            // A descriptor opened elsewhere is closed as close(2) would: through the JDK.
            if (open == null) new FileInputStream(fd).close();
            else if (open.file != null) open.file.close();
        } catch (IOException error) {
            throw errno("close", error);
        }
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        // The stat is taken of the path recorded at open, so after a rename or remove it describes
        // the new occupant of that name or fails with ENOENT, where fstat(2) describes the
        // still-open file; fchmod below acts on the path the same way.
        return stat("fstat", open(fd, "fstat").path);
    }

    @Implementation
    protected static StructStat lstat(String path) throws ErrnoException {
        return stat("lstat", Paths.get(path));
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        Open open = open(fd, "fsync");
        try {
            if (open.file != null) {
                open.file.getFD().sync();
            } else {
                try (FileChannel directory = FileChannel.open(open.path, StandardOpenOption.READ)) {
                    directory.force(true);
                }
            }
        } catch (IOException error) {
            throw errno("fsync", error);
        }
    }

    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            // An atomic move is rename(2): it replaces an existing target in one step.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw errno("rename", error);
        }
    }

    @Implementation
    protected static void remove(String path) throws ErrnoException {
        try {
            // Like remove(3): a file or symlink is unlinked, an empty directory removed.
            Files.delete(Paths.get(path));
        } catch (IOException error) {
            throw errno("remove", error);
        }
    }

    @Implementation
    protected static void chmod(String path, int mode) throws ErrnoException {
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions(mode));
        } catch (IOException error) {
            throw errno("chmod", error);
        }
    }

    @Implementation
    protected static void fchmod(FileDescriptor fd, int mode) throws ErrnoException {
        try {
            Files.setPosixFilePermissions(open(fd, "fchmod").path, permissions(mode));
        } catch (IOException error) {
            throw errno("fchmod", error);
        }
    }

    private static Open open(FileDescriptor fd, String function) throws ErrnoException {
        Open open = fd == null ? null : OPEN.get(fd);
        if (open == null) throw new ErrnoException(function, OsConstants.EBADF);
        return open;
    }

    private static RandomAccessFile file(FileDescriptor fd, String function) throws ErrnoException {
        Open open = open(fd, function);
        if (open.file == null) throw new ErrnoException(function, OsConstants.EISDIR);
        return open.file;
    }

    private static StructStat stat(String function, Path path) throws ErrnoException {
        try {
            Map<String, Object> unix = Files.readAttributes(path, "unix:*", NO_FOLLOW);
            long size = (Long) unix.get("size");
            // The block size is fixed at 4096 and the block count is the size rounded up to
            // 512-byte units, not the space the host actually allocated as lstat(2) reports it.
            return new StructStat((Long) unix.get("dev"), (Long) unix.get("ino"),
                (Integer) unix.get("mode"), (Integer) unix.get("nlink"), (Integer) unix.get("uid"),
                (Integer) unix.get("gid"), (Long) unix.get("rdev"), size,
                seconds(unix.get("lastAccessTime")), seconds(unix.get("lastModifiedTime")),
                seconds(unix.get("ctime")), 4096L, (size + 511L) / 512L);
        } catch (IOException error) {
            throw errno(function, error);
        }
    }

    private static long seconds(Object time) {
        return ((FileTime) time).toMillis() / 1000L;
    }

    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        // values() runs OWNER_READ .. OTHERS_EXECUTE, i.e. from bit 0400 down to bit 0001.
        for (int index = 0; index < bits.length; index++) {
            // Only the nine rwx bits are read, so setuid, setgid and sticky bits in the mode are
            // dropped, while chmod(2) sets them.
            if ((mode & (0400 >> index)) != 0) permissions.add(bits[index]);
        }
        return permissions;
    }

    private static ErrnoException errno(String function, IOException error) {
        // Any I/O failure not matched below becomes EIO, for example a non-directory in the path,
        // which the device would report as ENOTDIR.
        int errno = OsConstants.EIO;
        if (error instanceof NoSuchFileException) errno = OsConstants.ENOENT;
        else if (error instanceof FileAlreadyExistsException) errno = OsConstants.EEXIST;
        else if (error instanceof DirectoryNotEmptyException) errno = OsConstants.ENOTEMPTY;
        else if (error instanceof AccessDeniedException) errno = OsConstants.EACCES;
        // RandomAccessFile names the reason only in its message.
        else if (error instanceof FileNotFoundException && String.valueOf(error.getMessage())
            .endsWith("(No such file or directory)")) errno = OsConstants.ENOENT;
        return new ErrnoException(function, errno, error);
    }
}
