/*
 * Loads the bundled OpenCV native library once per JVM by copying it from the classpath into a new
 * temporary directory and loading it from that absolute path. Only Windows on x86-64 is handled;
 * other platforms get UnsupportedOperationException before any file is touched.
 */
package jalmero.com;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.weasis.opencv.natives.NativeLibrary;

public final class OpenCvLoader {

    private static boolean loaded = false;

    private OpenCvLoader() {}

    /**
     * synchronized with the loaded flag, so concurrent callers load at most once. loaded is set
     * only after the native load returns, so a failed attempt leaves it false and a later call
     * tries again, extracting into another new directory.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }

        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        if (!os.contains("win")) {
            throw new UnsupportedOperationException("OpenCV native loading is currently implemented only for Windows.");
        }

        if (!(arch.contains("amd64") || arch.contains("x86_64"))) {
            throw new UnsupportedOperationException("Unsupported Windows architecture: " + arch);
        }

        String resourcesPath = "/natives/windows-x86-64/opencv_java.dll";

        try (InputStream in = OpenCvLoader.class.getResourceAsStream(resourcesPath)) {
            if (in == null) {
                throw new RuntimeException("Bundled OpenCV native library not found: " + resourcesPath);
            }

            // Each call gets a uniquely named directory, and both the file and the directory are
            // registered for deletion when the JVM exits.
            Path tempDir = Files.createTempDirectory("medicalimages-opencv-");
            Path dll = tempDir.resolve("opencv_java.dll");

            Files.copy(in, dll, StandardCopyOption.REPLACE_EXISTING);
            dll.toFile().deleteOnExit();
            tempDir.toFile().deleteOnExit();

            NativeLibrary.loadLibraryFromAbsolutePath(dll.toAbsolutePath());
            loaded = true;

            MedicalImages.LOGGER.info("Loaded bundled OpenCV native library from {}", dll);
        } catch (IOException e) {
            throw new RuntimeException("Failed to extract OpenCV native library", e);
        }
    }
}
