package jalmero.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.phys.Vec3;
import standin.StandInServer;

/**
 * The mod started once, as the stand-in server starts it, with the player at 0.5 64 0.5; each
 * test points the game folder at its own folder. Also writes the volumes that the tests load.
 */
final class Game {
    static final String startLog;
    private static final List<String> chat = new ArrayList<>();
    static final StandInServer server;

    static {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            server = new StandInServer(Path.of("target"), new Vec3(0.5, 64, 0.5), chat::add);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        } finally {
            System.setErr(err);
        }
        startLog = log.toString();
    }

    interface Voxels {
        double at(int x, int y, int z);
    }

    private Game() {
    }

    /** Makes dir the game folder, with nothing loaded and no blocks placed; returns its medicalimages folder. */
    static Path begin(Path dir) throws IOException {
        FabricLoader.getInstance().setGameDir(dir);
        server.handle("/mi_unload");
        server.level().blocks().clear();
        return Files.createDirectories(dir.resolve("medicalimages"));
    }

    /** Types the line as the player and returns the messages it led to. */
    static List<String> run(String line) {
        chat.clear();
        server.handle(line);
        return List.copyOf(chat);
    }

    /** The id of each placed block, by "x y z". */
    static Map<String, String> world() {
        return server.level().blocks().entrySet().stream().collect(Collectors.toMap(
                e -> e.getKey().getX() + " " + e.getKey().getY() + " " + e.getKey().getZ(),
                e -> e.getValue().block().id()));
    }

    /** Row j shows with # where a block stands at (-i, y, -j), as a slice is drawn from the player. */
    static List<String> placed(int y, int width, int height) {
        Map<String, String> world = world();
        List<String> rows = new ArrayList<>();
        for (int j = 0; j < height; j++) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < width; i++) {
                row.append(world.containsKey(-i + " " + y + " " + -j) ? '#' : '.');
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** A float32 NIfTI-1 file. */
    static void nifti(Path file, int nx, int ny, int nz, Voxels voxels) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(352 + 4 * nx * ny * nz).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, 348).putShort(40, (short) 3).putShort(42, (short) nx).putShort(44, (short) ny)
                .putShort(46, (short) nz).putShort(70, (short) 16).putShort(72, (short) 32).putFloat(108, 352)
                .put(344, "n+1\0".getBytes(StandardCharsets.US_ASCII)).position(352);
        for (int z = 0; z < nz; z++) {
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    buffer.putFloat((float) voxels.at(x, y, z));
                }
            }
        }
        Files.write(file, buffer.array());
    }

    /** A NIfTI volume with 1 where a slice's row y has # at x, and 0 elsewhere; one slice a z. */
    static void pattern(Path file, String[]... slices) throws IOException {
        nifti(file, slices[0][0].length(), slices[0].length, slices.length,
                (x, y, z) -> slices[z][y].charAt(x) == '#' ? 1 : 0);
    }

    /**
     * An Explicit VR Little Endian DICOM file with the given elements, each "ggggeeee VR value",
     * and, where rows is not 0, signed 16-bit pixels counting up from firstPixel row by row.
     */
    static void dicom(Path file, int rows, int columns, int firstPixel, String... elements) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[128]);
        out.write("DICM".getBytes(StandardCharsets.US_ASCII));
        element(out, 0x00020010, "UI", text("1.2.840.10008.1.2.1"));
        for (String element : elements) {
            String[] parts = element.split(" ", 3);
            element(out, Integer.parseInt(parts[0], 16), parts[1], text(parts[2]));
        }
        if (rows > 0) {
            element(out, 0x00280002, "US", shorts(1));
            element(out, 0x00280010, "US", shorts(rows));
            element(out, 0x00280011, "US", shorts(columns));
            element(out, 0x00280100, "US", shorts(16));
            element(out, 0x00280103, "US", shorts(1));
            int[] pixels = new int[rows * columns];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = firstPixel + i;
            }
            element(out, 0x7FE00010, "OW", shorts(pixels));
        }
        Files.write(file, out.toByteArray());
    }

    private static byte[] text(String value) {
        return (value.length() % 2 == 0 ? value : value + " ").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    private static void element(ByteArrayOutputStream out, int tag, String vr, byte[] value) {
        ByteBuffer buffer = ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (tag >>> 16)).putShort((short) tag).put(vr.getBytes(StandardCharsets.US_ASCII));
        if (vr.equals("OW")) {
            buffer.putShort((short) 0).putInt(value.length);
        } else {
            buffer.putShort((short) value.length);
        }
        out.write(buffer.put(value).array(), 0, buffer.position());
    }
}
