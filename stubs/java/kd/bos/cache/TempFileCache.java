package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in of the platform's temp file service: writes the file into the folder named by the
 * system property kd.tempfile.dir (default target/tempfiles) and returns its file URL.
 */
public class TempFileCache {

    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        File dir = new File(System.getProperty("kd.tempfile.dir", "target/tempfiles"));
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getAbsoluteFile().toURI().toString();
    }
}
