// Stand-in for dcm4che, which no registry here serves: a small reader of uncompressed DICOM files.
package org.dcm4che3.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * A DICOM Part 10 file: a 128-byte preamble, "DICM", the meta group, then a data set in Implicit
 * or Explicit VR Little Endian. Text values and US numbers of the top level are kept; sequences
 * and items, of defined or undefined length, are stepped over. After readDatasetUntilPixelData
 * the stream stands at the pixel data, length() bytes long.
 */
public class DicomInputStream extends InputStream {
    public enum IncludeBulkData { NO, YES }

    private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    private static final String EXPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";
    private static final int ITEM_DELIMITATION = 0xFFFEE00D;
    private static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
    private static final int UNDEFINED_LENGTH = -1;
    // In Explicit VR these have two reserved bytes and a four-byte length.
    private static final Set<String> LONG_VRS =
            Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
    private static final Set<String> TEXT_VRS = Set.of(
            "AE", "AS", "CS", "DA", "DS", "DT", "IS", "LO", "LT", "PN", "SH", "ST", "TM", "UC", "UI", "UR", "UT");
    // Implicit VR files do not say the VR: these are the tags this reader keeps there.
    private static final Map<Integer, String> IMPLICIT_VRS = Map.ofEntries(
            Map.entry(Tag.ImageType, "CS"),
            Map.entry(Tag.Modality, "CS"),
            Map.entry(Tag.SeriesDescription, "LO"),
            Map.entry(Tag.RepetitionTime, "DS"),
            Map.entry(Tag.EchoTime, "DS"),
            Map.entry(Tag.InversionTime, "DS"),
            Map.entry(Tag.SeriesInstanceUID, "UI"),
            Map.entry(Tag.SeriesNumber, "IS"),
            Map.entry(Tag.AcquisitionNumber, "IS"),
            Map.entry(Tag.InstanceNumber, "IS"),
            Map.entry(Tag.ImagePositionPatient, "DS"),
            Map.entry(Tag.ImageOrientationPatient, "DS"),
            Map.entry(Tag.SamplesPerPixel, "US"),
            Map.entry(Tag.Rows, "US"),
            Map.entry(Tag.Columns, "US"),
            Map.entry(Tag.BitsAllocated, "US"),
            Map.entry(Tag.PixelRepresentation, "US"),
            Map.entry(Tag.RescaleIntercept, "DS"),
            Map.entry(Tag.RescaleSlope, "DS"));

    private final ByteBuffer buffer;
    private boolean explicitVr = true;
    private int length = UNDEFINED_LENGTH;

    public DicomInputStream(File file) throws IOException {
        this(Files.readAllBytes(file.toPath()));
    }

    public DicomInputStream(InputStream in) throws IOException {
        this(in.readAllBytes());
    }

    private DicomInputStream(byte[] bytes) throws IOException {
        if (bytes.length < 132 || !new String(bytes, 128, 4, StandardCharsets.US_ASCII).equals("DICM")) {
            throw new IOException("Not a DICOM file: no DICM prefix after the preamble");
        }
        buffer = ByteBuffer.wrap(bytes, 132, bytes.length - 132).order(ByteOrder.LITTLE_ENDIAN);
        Attributes meta = new Attributes();
        try {
            while (buffer.remaining() >= 4 && buffer.getShort(buffer.position()) == 0x0002) {
                readElement(meta);
            }
        } catch (BufferUnderflowException e) {
            throw new IOException("DICOM file ends inside its meta group");
        }
        String transferSyntax = meta.getString(Tag.TransferSyntaxUID);
        explicitVr = !IMPLICIT_VR_LITTLE_ENDIAN.equals(transferSyntax);
        if (explicitVr && !EXPLICIT_VR_LITTLE_ENDIAN.equals(transferSyntax)) {
            throw new IOException("Unsupported transfer syntax " + transferSyntax
                    + ": only uncompressed Implicit and Explicit VR Little Endian are read");
        }
    }

    /** Bulk data is never kept by this reader, whatever is asked. */
    public void setIncludeBulkData(IncludeBulkData includeBulkData) {
    }

    public Attributes readDatasetUntilPixelData() throws IOException {
        Attributes dataset = new Attributes();
        try {
            while (buffer.hasRemaining() && readElement(dataset) != Tag.PixelData) {
                // every element up to the pixel data is read
            }
        } catch (BufferUnderflowException e) {
            throw new IOException("DICOM file ends inside an element");
        }
        return dataset;
    }

    /** The length of the pixel data that the stream stands at, or -1 where there is none. */
    public int length() {
        return length;
    }

    @Override
    public int read() {
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int count) {
        if (!buffer.hasRemaining()) {
            return -1;
        }
        count = Math.min(count, buffer.remaining());
        buffer.get(bytes, offset, count);
        return count;
    }

    // Reads one element and keeps its value in attributes where that is not null and the value is
    // text or US. Stops before the value of top-level pixel data. Returns the tag.
    private int readElement(Attributes attributes) throws IOException {
        int tag = (buffer.getShort() & 0xFFFF) << 16 | buffer.getShort() & 0xFFFF;
        String vr = IMPLICIT_VRS.getOrDefault(tag, "UN");
        int valueLength;
        if (!explicitVr || tag >>> 16 == 0xFFFE) {
            valueLength = buffer.getInt();
        } else {
            vr = new String(new byte[] {buffer.get(), buffer.get()}, StandardCharsets.US_ASCII);
            if (LONG_VRS.contains(vr)) {
                buffer.getShort();
                valueLength = buffer.getInt();
            } else {
                valueLength = buffer.getShort() & 0xFFFF;
            }
        }
        if (tag == Tag.PixelData && attributes != null) {
            length = valueLength;
        } else if (valueLength == UNDEFINED_LENGTH) {
            // A sequence or an item of undefined length ends at its delimitation.
            int inner;
            do {
                inner = readElement(null);
            } while (inner != ITEM_DELIMITATION && inner != SEQUENCE_DELIMITATION);
        } else if (valueLength < 0 || valueLength > buffer.remaining()) {
            throw new IOException("DICOM element " + Integer.toHexString(tag) + " runs past the end of the file");
        } else {
            byte[] value = new byte[valueLength];
            buffer.get(value);
            if (attributes != null && vr.equals("US")) {
                ByteBuffer numbers = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
                String[] text = new String[valueLength / 2];
                Arrays.setAll(text, i -> Integer.toString(numbers.getShort(2 * i) & 0xFFFF));
                attributes.setStrings(tag, text);
            } else if (attributes != null && TEXT_VRS.contains(vr)) {
                String text = new String(value, StandardCharsets.ISO_8859_1).replace('\0', ' ').strip();
                attributes.setStrings(tag, text.isEmpty()
                        ? new String[0]
                        : Arrays.stream(text.split("\\\\", -1)).map(String::strip).toArray(String[]::new));
            }
        }
        return tag;
    }
}
