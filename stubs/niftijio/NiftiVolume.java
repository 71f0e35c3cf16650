// Stand-in for niftijio, which no registry here serves: a small reader of single-file NIfTI-1 volumes.
package niftijio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

/**
 * A NIfTI-1 volume read from a .nii file, gzip-compressed or not, in either byte order. Voxels
 * are decoded when they are read, with scl_slope and scl_inter applied when the slope is not 0.
 */
public class NiftiVolume {
    public final Data data;

    private NiftiVolume(Data data) {
        this.data = data;
    }

    public static NiftiVolume read(String filename) throws IOException {
        byte[] bytes = Files.readAllBytes(Path.of(filename));
        if (bytes.length > 2 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = in.readAllBytes();
            }
        }
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // sizeof_hdr is 348; read in the wrong byte order it is not, which tells the order.
        if (bytes.length >= 348 && header.getInt(0) != 348) {
            header.order(ByteOrder.BIG_ENDIAN);
        }
        // This stub accepts only single-file volumes whose magic is n+1, while niftijio also reads
        // a header that names a separate image file.
        if (bytes.length < 352 || header.getInt(0) != 348
                || !new String(bytes, 344, 4, StandardCharsets.US_ASCII).equals("n+1\0")) {
            throw new IOException("Not a single-file NIfTI-1 volume: " + filename);
        }
        int[] dim = new int[4];
        for (int i = 0; i < 4; i++) {
            dim[i] = i < header.getShort(40) ? Math.max(1, header.getShort(42 + 2 * i)) : 1;
        }
        short datatype = header.getShort(70);
        int bytesPerVoxel = switch (datatype) {
            case 2, 256 -> 1;
            case 4, 512 -> 2;
            case 8, 768, 16 -> 4;
            case 64 -> 8;
            default -> throw new IOException("Unsupported NIfTI data type " + datatype + ": " + filename);
        };
        int offset = (int) header.getFloat(108);
        if (bytes.length - offset < (long) dim[0] * dim[1] * dim[2] * dim[3] * bytesPerVoxel) {
            throw new IOException("NIfTI file is shorter than its dimensions: " + filename);
        }
        float slope = header.getFloat(112);
        return new NiftiVolume(new Data(
                header.slice(offset, bytes.length - offset).order(header.order()),
                datatype,
                bytesPerVoxel,
                dim,
                slope == 0 ? 1 : slope,
                slope == 0 ? 0 : header.getFloat(116)));
    }

    /** The voxels, x varying fastest, then y, z and t. */
    public static class Data {
        private final ByteBuffer voxels;
        private final short datatype;
        private final int bytesPerVoxel;
        private final int[] dim;
        private final double slope;
        private final double intercept;

        Data(ByteBuffer voxels, short datatype, int bytesPerVoxel, int[] dim, double slope, double intercept) {
            this.voxels = voxels;
            this.datatype = datatype;
            this.bytesPerVoxel = bytesPerVoxel;
            this.dim = dim;
            this.slope = slope;
            this.intercept = intercept;
        }

        public int sizeX() {
            return dim[0];
        }

        public int sizeY() {
            return dim[1];
        }

        public int sizeZ() {
            return dim[2];
        }

        public double get(int x, int y, int z, int t) {
            long index = Objects.checkIndex(x, dim[0]) + (long) dim[0] * (Objects.checkIndex(y, dim[1])
                    + (long) dim[1] * (Objects.checkIndex(z, dim[2]) + (long) dim[2] * Objects.checkIndex(t, dim[3])));
            int at = (int) (index * bytesPerVoxel);
            double raw = switch (datatype) {
                case 2 -> voxels.get(at) & 0xFF;
                case 256 -> voxels.get(at);
                case 4 -> voxels.getShort(at);
                case 512 -> voxels.getShort(at) & 0xFFFF;
                case 8 -> voxels.getInt(at);
                case 768 -> voxels.getInt(at) & 0xFFFFFFFFL;
                case 16 -> voxels.getFloat(at);
                default -> voxels.getDouble(at);
            };
            return raw * slope + intercept;
        }
    }
}
