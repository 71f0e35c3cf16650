/*
 * Turns a user-supplied name into a medical image read from the game directory's medicalimages
 * folder. Both load methods first pass the name through resolvePath, which keeps it inside that
 * folder and requires it to exist. Directories are then read as DICOM series and .nii or .nii.gz
 * files as NIfTI volumes, and anything else raises IOException.
 */
package jalmero.com;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import niftijio.NiftiVolume;

public class CTLoader {
    /**
     * Creates the base folder on demand, then normalizes the joined path, so a name such as
     * "../other" lands outside the base and is rejected before the existence check.
     */
    private static Path resolvePath(String filename) throws IOException {
        Path baseDir = FabricLoader.getInstance().getGameDir().resolve("medicalimages").toAbsolutePath().normalize();
        Files.createDirectories(baseDir);

        Path path = baseDir.resolve(filename).toAbsolutePath().normalize();
        if (!path.startsWith(baseDir)) {
                throw new IOException("Invalid path: " + filename);
            }
            if (!Files.exists(path)) {
                throw new IOException("File or directory not found: " + path);
            }
        return path;
    }

    public static MedicalImage load(String filename) throws IOException {
        Path path = resolvePath(filename);
        
            if (Files.isDirectory(path)) {
                return new MedicalImage(path);
            }

            String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
            // The name is lower-cased with Locale.ROOT, so "SCAN.NII.GZ" also matches.
            if (lower.endsWith(".nii") || lower.endsWith(".nii.gz")) {
                NiftiVolume nifti = NiftiVolume.read(path.toString());
                return new MedicalImage(nifti);
            }

                throw new IOException("Unsupported medical image format: " + filename);
    }

    /**
     * seriesNumber is the 1-based position in MedicalImage's sorted series list, not the DICOM
     * Series Number tag; a plain file is rejected even if it exists.
     */
    public static MedicalImage load(String filename, int seriesNumber) throws IOException {
            Path path = resolvePath(filename);
            if (Files.isDirectory(path)) {
                return new MedicalImage(path, seriesNumber);
            }
            throw new IOException("Series selection is only available for DICOM directories.");
    }
}
