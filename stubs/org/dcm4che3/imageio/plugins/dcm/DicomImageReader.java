// Stand-in for dcm4che, which no registry here serves: a small reader of uncompressed DICOM files.
package org.dcm4che3.imageio.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/**
 * Reads the one frame of a DICOM file as a raster of its stored values, not rescaled: one sample
 * per pixel, 8 or 16 bits allocated, signed or unsigned. It reads rasters only, not images.
 */
public class DicomImageReader extends ImageReader {
    public DicomImageReader(DicomImageReaderSpi provider) {
        super(provider);
    }

    @Override
    public boolean canReadRaster() {
        return true;
    }

    @Override
    public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
        // Only index 0 is read; dcm4che's reader serves each frame of a multi-frame file, and its
        // getNumImages counts frames rather than giving a fixed 1.
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException("A DICOM file here holds one frame, not " + (imageIndex + 1));
        }
        ImageInputStream stream = (ImageInputStream) getInput();
        stream.seek(0);
        InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                return stream.read();
            }

            @Override
            public int read(byte[] bytes, int offset, int count) throws IOException {
                return stream.read(bytes, offset, count);
            }
        };
        try (DicomInputStream dicom = new DicomInputStream(in)) {
            Attributes attributes = dicom.readDatasetUntilPixelData();
            int rows = attributes.getInt(Tag.Rows, 0);
            int columns = attributes.getInt(Tag.Columns, 0);
            int samples = attributes.getInt(Tag.SamplesPerPixel, 1);
            int bits = attributes.getInt(Tag.BitsAllocated, 0);
            boolean signed = attributes.getInt(Tag.PixelRepresentation, 0) == 1;
            if (samples != 1 || bits != 8 && bits != 16) {
                throw new IOException("Unsupported pixel data: " + samples + " samples of " + bits + " bits allocated");
            }
            int size = rows * columns * bits / 8;
            if (rows <= 0 || columns <= 0 || dicom.length() < size) {
                throw new IOException("No pixel data of " + rows + " x " + columns + " pixels");
            }
            ByteBuffer pixels = ByteBuffer.wrap(dicom.readNBytes(size)).order(ByteOrder.LITTLE_ENDIAN);
            WritableRaster raster = Raster.createBandedRaster(DataBuffer.TYPE_INT, columns, rows, 1, null);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    int i = y * columns + x;
                    int value = bits == 8
                            ? (signed ? pixels.get(i) : pixels.get(i) & 0xFF)
                            : (signed ? pixels.getShort(2 * i) : pixels.getShort(2 * i) & 0xFFFF);
                    raster.setSample(x, y, 0, value);
                }
            }
            return raster;
        }
    }

    @Override
    public int getNumImages(boolean allowSearch) {
        return 1;
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return readRaster(imageIndex, null).getWidth();
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return readRaster(imageIndex, null).getHeight();
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) {
        throw new UnsupportedOperationException("This DICOM reader reads rasters only");
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        // dcm4che's reader returns its DicomMetaData here; this stub has no metadata to give.
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) {
        // dcm4che's reader decodes a BufferedImage here; this stub throws, so callers must use
        // readRaster.
        throw new UnsupportedOperationException("This DICOM reader reads rasters only");
    }
}
