// Stand-in for Weasis' OpenCV native loader, which no registry here serves.
package org.weasis.opencv.natives;

import java.nio.file.Path;

/** Loads native libraries into the running JVM. */
public final class NativeLibrary {
    private NativeLibrary() {
    }

    public static void loadLibraryFromAbsolutePath(Path path) {
        System.load(path.toString());
    }
}
