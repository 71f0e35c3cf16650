package jalmero.com;

import java.nio.file.Path;

/**
 * One image file of a DICOM series; position is its place along the slice normal, or its
 * instance number, by which the series is sorted.
 */
public record DicomSlice(
        Path path,
        int rows,
        int columns,
        double slope,
        double intercept,
        double position
) {
}
