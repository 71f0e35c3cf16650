/*
 * Immutable summary of one DICOM series as listed by MedicalImage, with index as its 1-based
 * position and selected marking the loaded series.
 */
package jalmero.com;

public record DicomSeriesInfo(
        int index,
        String uid,
        String description,
        int seriesNumber,
        int acquisitionNumber,
        String modality,
        double repetitionTime,
        double echoTime,
        double inversionTime,
        String imageType,
        int sliceCount,
        int rows,
        int columns,
        boolean selected
) {
}
