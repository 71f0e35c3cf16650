/*
 * Wraps a 3D volume from either a NIfTI file or a folder of DICOM files behind one voxel lookup.
 * For DICOM, the directory constructor scans each file's header, groups slices into series by UID
 * and matrix size, sorts the series and their slices, picks one series, and keeps its slices plus
 * a summary of all series. Voxel reads through get either index the NIfTI data directly or decode
 * the slice's file on demand, keeping one decoded slice cached and applying that slice's rescale
 * slope and intercept. The dicom flag decides which set of fields is populated; the other side
 * stays null or empty.
 */
package jalmero.com;

import java.awt.image.Raster;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import niftijio.NiftiVolume;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReaderSpi;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomInputStream.IncludeBulkData;

public class MedicalImage{

    /**
     * For DICOM, sizeX is the slice count, sizeY the rows and sizeZ the columns, matching
     * get(layer, row, col); for NIfTI they are the data's first three dimensions.
     */
    public final int sizeX, sizeY, sizeZ;

    private final boolean dicom;
    private final NiftiVolume niftiImg;
    private final List<DicomSlice> dicomSlices;
    private final List<DicomSeriesInfo> dicomSeriesInfos;
    private final int selectedDicomSeriesIndex;
    /**
     * Single-entry slice cache that get updates; -1 means nothing has been read yet.
     */
    private int cachedLayer = -1;
    private Raster cachedRaster = null;

    public MedicalImage(NiftiVolume img){
        this.niftiImg = img;
        this.dicomSlices = null;
        this.dicom = false;
        // NIfTI images report no series: an empty list and index -1, and
        // getSelectedDicomSeriesInfo returns null for them.
        this.dicomSeriesInfos = List.of();
        this.selectedDicomSeriesIndex = -1;
        sizeX = img.data.sizeX();
        sizeY = img.data.sizeY();
        sizeZ = img.data.sizeZ();
    }

    public MedicalImage(Path dicomDirectory, Integer seriesNumber) throws IOException {
        this.niftiImg = null;
        this.dicom = true;
        List<DicomSeriesGroup> groups = loadDicomSeriesGroups(dicomDirectory);
        if (groups.isEmpty()) {
            throw new IOException("No DICOM image series found");
        }

        int selectedIndex;
        // With no series requested, the series with the most slices wins; the strict comparison
        // keeps the earliest on ties, so counts 20, 120, 120 select index 1, reported as series 2.
        if (seriesNumber == null) {
            int largest = 0;
            int largestSliceCount = groups.getFirst().slices.size();
            for (int i = 1; i < groups.size(); i++) {
                int count = groups.get(i).slices.size();
                if (count > largestSliceCount) {
                    largestSliceCount = count;
                    largest = i;
                }
            }
            selectedIndex = largest;
        } else {
            // seriesNumber is 1-based over the sorted groups, so with 3 groups only 1 to 3 are
            // accepted, and 2 maps to index 1.
            if (seriesNumber < 1 || seriesNumber > groups.size()) {
                throw new IOException("Series out of bounds. Available series: 1-" + groups.size());
            }
            selectedIndex = seriesNumber - 1;
        }

        this.selectedDicomSeriesIndex = selectedIndex;
        DicomSeriesGroup selected = groups.get(selectedIndex);
        // Only the chosen series' slices are kept; the other groups survive only as
        // DicomSeriesInfo summaries.
        this.dicomSlices = List.copyOf(selected.slices);
        List<DicomSeriesInfo> series = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            DicomSeriesGroup group = groups.get(i);
            series.add(new DicomSeriesInfo(
                    i + 1,
                    group.uid,
                    group.description,
                    group.seriesNumber,
                    group.acquisitionNumber,
                    group.modality,
                    group.repetitionTime,
                    group.echoTime,
                    group.inversionTime,
                    group.imageType,
                    group.slices.size(),
                    group.rows,
                    group.columns,
                    i == selectedIndex));
        }
        this.dicomSeriesInfos = List.copyOf(series);
        this.sizeX = dicomSlices.size();
        this.sizeY = selected.rows;
        this.sizeZ = selected.columns;
        MedicalImages.LOGGER.info("Found {} DICOM series. Selected series {} with {} slices.", groups.size(), selectedIndex + 1, dicomSlices.size());
    }

    public MedicalImage(Path dicomDirectory) throws IOException {
        this(dicomDirectory, null);
    }

    /**
     * Accumulator for one series during the scan. Its descriptive fields come from the first file
     * read for its key, and slices grows as matching files are read.
     */
    private static class DicomSeriesGroup {
        final String uid;
        final String description;
        final int seriesNumber;
        final int acquisitionNumber;
        final String modality;
        final double repetitionTime;
        final double echoTime;
        final double inversionTime;
        final String imageType;
        final int rows;
        final int columns;
        final List<DicomSlice> slices = new ArrayList<>();

        DicomSeriesGroup(String uid,
                         String description,
                         int seriesNumber,
                         int acquisitionNumber,
                         String modality,
                         double repetitionTime,
                         double echoTime,
                         double inversionTime,
                         String imageType,
                         int rows,
                         int columns) {
            this.uid = uid;
            this.description = description;
            this.seriesNumber = seriesNumber;
            this.acquisitionNumber = acquisitionNumber;
            this.modality = modality;
            this.repetitionTime = repetitionTime;
            this.echoTime = echoTime;
            this.inversionTime = inversionTime;
            this.imageType = imageType;
            this.rows = rows;
            this.columns = columns;
        }
    }

    /**
     * Reads only each file's header up to the pixel data, so the scan loads no images. Any file
     * that fails to parse is logged and skipped, and files with missing or non-positive Rows or
     * Columns are skipped without a log entry.
     */
    private static List<DicomSeriesGroup> loadDicomSeriesGroups(Path dir) throws IOException {
        Map<String, DicomSeriesGroup> groups = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : files.filter(Files::isRegularFile).toList()) {
                try (DicomInputStream dis = new DicomInputStream(p.toFile())) {
                    dis.setIncludeBulkData(IncludeBulkData.NO);
                    Attributes meta = dis.readDatasetUntilPixelData();

                    int rows = meta.getInt(Tag.Rows, 0);
                    int cols = meta.getInt(Tag.Columns, 0);
                    if (rows <= 0 || cols <= 0) continue;

                    String seriesUid = meta.getString(Tag.SeriesInstanceUID);
                    String seriesDesc = meta.getString(Tag.SeriesDescription);
                    String modality = meta.getString(Tag.Modality);
                    int seriesNumber = meta.getInt(Tag.SeriesNumber, -1);
                    int acquisitionNumber = meta.getInt(Tag.AcquisitionNumber, -1);
                    // Absent timing tags become NaN. The blank-value replacements below keep the
                    // description and UID non-null for the comparator that sorts the groups.
                    double repetitionTime = meta.getDouble(Tag.RepetitionTime, Double.NaN);
                    double echoTime = meta.getDouble(Tag.EchoTime, Double.NaN);
                    double inversionTime = meta.getDouble(Tag.InversionTime, Double.NaN);
                    String[] imageTypeParts = meta.getStrings(Tag.ImageType);
                    // A multi-valued Image Type is rejoined with the DICOM backslash separator,
                    // e.g. ORIGINAL\PRIMARY\AXIAL, or "?" when the tag is absent.
                    String imageType = imageTypeParts == null ? "?" : String.join("\\", imageTypeParts);
                    if (seriesUid == null || seriesUid.isBlank()) seriesUid = "UNKNOWN";
                    if (seriesDesc == null || seriesDesc.isBlank()) seriesDesc = "(no description)";
                    if (modality == null || modality.isBlank()) modality = "?";

                    double slope = meta.getDouble(Tag.RescaleSlope, 1.0);
                    double intercept = meta.getDouble(Tag.RescaleIntercept, 0.0);
                    double position = getSlicePosition(meta);
                    DicomSlice slice = new DicomSlice(p, rows, cols, slope, intercept, position);

                    // Keying on UID plus matrix size splits one UID with mixed sizes into separate
                    // groups, e.g. "1.2.3|512x512" and "1.2.3|256x256", so every slice in a group
                    // shares rows and columns.
                    String groupKey = seriesUid + "|" + rows + "x" + cols;
                    DicomSeriesGroup group = groups.get(groupKey);
                    if (group == null) {
                        group = new DicomSeriesGroup(seriesUid, seriesDesc, seriesNumber, acquisitionNumber,
                            modality, repetitionTime, echoTime, inversionTime, imageType, rows, cols);
                        groups.put(groupKey, group);
                    }
                    group.slices.add(slice);
                } catch (Exception e) {
                    MedicalImages.LOGGER.warn("Skipping DICOM file {}: {}", p, e.getMessage());
                }
            }
        }

        List<DicomSeriesGroup> sorted = new ArrayList<>(groups.values());
            // Groups sort by Series Number, with a missing number (stored as -1) mapped to
            // Integer.MAX_VALUE so it goes last, then by description, then by UID; this order
            // defines the 1-based series indices.
            sorted.sort(Comparator
                .comparingInt((DicomSeriesGroup group) -> group.seriesNumber < 0 ? Integer.MAX_VALUE : group.seriesNumber)
                .thenComparing(group -> group.description)
                .thenComparing(group -> group.uid));

        for (DicomSeriesGroup group : sorted) {
            // Slices are ordered along the slice normal, so layer 0 of get is the lowest projected
            // position.
            group.slices.sort(Comparator.comparingDouble(DicomSlice::position));
        }

        return sorted;
    }

    // Projects the image position onto the slice normal; falls back to the instance number.
    private static double getSlicePosition(Attributes meta) {
        double[] iop = meta.getDoubles(Tag.ImageOrientationPatient);
        double[] ipp = meta.getDoubles(Tag.ImagePositionPatient);
        if (iop != null && iop.length == 6 && ipp != null && ipp.length == 3) {
            double rx = iop[0];
            double ry = iop[1];
            double rz = iop[2];
            double cx = iop[3];
            double cy = iop[4];
            double cz = iop[5];

            // This is the cross product of the row and column direction cosines. For orientation
            // 1,0,0,0,1,0 it gives (0,0,1), so the returned position is just the z value of Image
            // Position Patient.
            double nx = ry * cz - rz * cy;
            double ny = rz * cx - rx * cz;
            double nz = rx * cy - ry * cx;

            return ipp[0] * nx + ipp[1] * ny + ipp[2] * nz;
        }
        // This fallback is used unless there are exactly 6 orientation values and 3 position
        // values. It uses Instance Number, or 0 when that is also absent, which leaves such slices
        // tied.
        return meta.getInt(Tag.InstanceNumber, 0);
    }

    public boolean isDicom() {
        return dicom;
    }

    public List<DicomSeriesInfo> getDicomSeriesInfos() {
        return dicomSeriesInfos;
    }

    public DicomSeriesInfo getSelectedDicomSeriesInfo() {
        if (!dicom || selectedDicomSeriesIndex < 0) return null;
        return dicomSeriesInfos.get(selectedDicomSeriesIndex);
    }

    /**
     * layer must lie in 0..sizeX-1; for DICOM an out-of-range layer makes List.get throw. The
     * raster is indexed x then y, hence col before row, and raw values are rescaled: raw 1024 with
     * slope 1 and intercept -1024 gives 0.
     */
    public double get(int layer, int row, int col) throws IOException {
        if (!dicom) {
            // NIfTI reads take index 0 of the fourth dimension, and no rescaling is applied here.
            return niftiImg.data.get(layer, row, col, 0);
        }

        DicomSlice slice = dicomSlices.get(layer);
        Raster raster = getDicomRaster(layer);
        double raw = raster.getSampleDouble(col, row, 0);
        return raw * slice.slope() + slice.intercept();
    }

    // Only the most recently read slice is kept in memory.
    private Raster getDicomRaster(int layer) throws IOException {
        if (cachedLayer == layer && cachedRaster != null) {
            return cachedRaster;
        }

        DicomSlice slice = dicomSlices.get(layer);
        // A new dcm4che reader is made on each cache miss and disposed in the finally block. Only
        // frame 0 is read, and the cache changes only when that read succeeds. Reading layer by
        // layer hits the cache, while alternating between layers decodes a file on every switch.
        DicomImageReaderSpi spi = new DicomImageReaderSpi();
        DicomImageReader reader = (DicomImageReader) spi.createReaderInstance();
        try (ImageInputStream input = ImageIO.createImageInputStream(slice.path().toFile())) {
            reader.setInput(input);
            cachedRaster = reader.readRaster(0, null);
            cachedLayer = layer;
            return cachedRaster;
        } finally {
            reader.dispose();
        }
    }

}
