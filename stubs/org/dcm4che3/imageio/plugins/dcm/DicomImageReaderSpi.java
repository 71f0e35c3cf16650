// Stand-in for dcm4che, which no registry here serves: a small reader of uncompressed DICOM files.
package org.dcm4che3.imageio.plugins.dcm;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/** Makes DicomImageReaders, which read from an ImageInputStream. */
public class DicomImageReaderSpi extends ImageReaderSpi {
    public DicomImageReaderSpi() {
        // Only the input types are set; dcm4che's provider also declares format names, file
        // suffixes and MIME types, which stay unset here.
        inputTypes = STANDARD_INPUT_TYPE;
    }

    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream stream)) {
            return false;
        }
        byte[] prefix = new byte[132];
        stream.mark();
        try {
            stream.readFully(prefix);
        } catch (EOFException e) {
            return false;
        } finally {
            stream.reset();
        }
        return new String(prefix, 128, 4, StandardCharsets.US_ASCII).equals("DICM");
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new DicomImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "DICOM image reader (stand-in)";
    }
}
