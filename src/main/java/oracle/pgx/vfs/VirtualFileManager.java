package oracle.pgx.vfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Opens the files that loaders read and storers write. Only local files are supported: plain
 * paths (relative ones resolve against the working directory) and {@code file:} URIs; any other
 * URI scheme gives an {@link IOException}. The attribute maps of the methods are accepted for
 * callers that pass the config's attributes; local files need none, so they are not used.
 * One shared instance, safe to use from several threads (it holds no state).
 */
public final class VirtualFileManager {

    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    /** A URI scheme; one letter alone is taken as a drive letter of a plain path. */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:");

    private static final String FILE_SCHEME = "file:";

    private static final int BUFFER_SIZE = 64 * 1024;

    private VirtualFileManager() {
    }

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the file at {@code uri}; the file need not exist.
     *
     * @throws IOException when the URI is not a local path
     */
    public VirtualFile find(String uri, Map<String, String> attributes) throws IOException {
        return new VirtualFile(toPath(uri));
    }

    /**
     * Opens {@code uri} for reading, without gzip detection.
     */
    public InputStream getInputStream(String uri) throws IOException {
        return new BufferedInputStream(Files.newInputStream(toPath(uri)), BUFFER_SIZE);
    }

    /**
     * Opens {@code uri} for reading. When {@code detectGzip} is set and the data starts with the
     * gzip magic bytes, the returned stream gives the uncompressed data.
     */
    public InputStream getInputStream(String uri, boolean detectGzip, Map<String, String> attributes)
            throws IOException {
        InputStream in = getInputStream(uri);
        if (!detectGzip) {
            return in;
        }
        try {
            if (startsWithGzipMagic(in)) {
                return new GZIPInputStream(in, BUFFER_SIZE);
            }
            return in;
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Opens {@code uri} for writing without compression; see
     * {@link #getOutputStream(String, boolean, Compression, Map)}.
     */
    public OutputStream getOutputStream(String uri, boolean overwrite, Map<String, String> attributes)
            throws IOException {
        return getOutputStream(uri, overwrite, Compression.NONE, attributes);
    }

    /**
     * Opens {@code uri} for writing, creating missing parent directories. An existing file is
     * replaced when {@code overwrite} is set, else refused with an {@link IOException}. With
     * {@link Compression#GZIP} the data is written gzip-compressed.
     */
    public OutputStream getOutputStream(String uri, boolean overwrite, Compression compression,
            Map<String, String> attributes) throws IOException {
        Path path = toPath(uri);
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        OpenOption[] options = overwrite
                ? new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE}
                : new OpenOption[] {StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE};
        OutputStream out;
        try {
            out = Files.newOutputStream(path, options);
        } catch (FileAlreadyExistsException e) {
            throw new IOException(ErrorMessages.getMessage("FILE_EXISTS_NO_OVERWRITE", uri), e);
        }
        if (compression == Compression.GZIP) {
            try {
                return new BufferedOutputStream(new GZIPOutputStream(out, BUFFER_SIZE), BUFFER_SIZE);
            } catch (IOException | RuntimeException e) {
                out.close();
                throw e;
            }
        }
        return new BufferedOutputStream(out, BUFFER_SIZE);
    }

    /**
     * Tells whether {@code uri} names a file of the local file system: a plain path or a
     * {@code file:} URI.
     */
    public boolean isLocalFileSystemPath(String uri) {
        return localPathString(uri) != null;
    }

    private static boolean startsWithGzipMagic(InputStream in) throws IOException {
        in.mark(2);
        int first = in.read();
        int second = in.read();
        in.reset();
        return first == 0x1f && second == 0x8b;
    }

    /**
     * Turns a plain path or a {@code file:} URI into a path.
     */
    private static Path toPath(String uri) throws IOException {
        String path = localPathString(uri);
        if (path == null) {
            throw new IOException(ErrorMessages.getMessage("UNSUPPORTED_URI", uri));
        }
        try {
            return Paths.get(path);
        } catch (InvalidPathException e) {
            throw new IOException(ErrorMessages.getMessage("UNSUPPORTED_URI", uri), e);
        }
    }

    /**
     * Returns the local path that {@code uri} names, or {@code null} when it is not local. Like the
     * binary format code, which drops a leading {@code file:} to get a path, the rest of a
     * {@code file:} URI is taken as it is (no percent-decoding); an empty authority
     * ({@code file:///x}) is dropped, any other authority ({@code file://host/x}) makes the URI
     * non-local.
     */
    private static String localPathString(String uri) {
        if (!uri.startsWith(FILE_SCHEME)) {
            return SCHEME.matcher(uri).find() ? null : uri;
        }
        String path = uri.substring(FILE_SCHEME.length());
        if (!path.startsWith("//")) {
            return path;
        }
        return path.startsWith("///") ? path.substring(2) : null;
    }
}
