package oracle.pgx.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file found by {@link VirtualFileManager#find(String, java.util.Map)}. It need not exist.
 */
public final class VirtualFile {

    private final Path path;

    VirtualFile(Path path) {
        this.path = path;
    }

    /**
     * Returns the time of the last modification in milliseconds since the epoch.
     *
     * @throws IOException when the file does not exist or cannot be read
     */
    public long getLastModifiedTimestamp() throws IOException {
        return Files.getLastModifiedTime(path).toMillis();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
