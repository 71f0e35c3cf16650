/*
 * Runs each /mi_ command once, as the player would type it, and checks its replies, the blocks it
 * places, or both. Each test starts with vol.nii in a fresh game folder, and scans adds a DICOM
 * folder for the tests that need series. A single drawn layer lands at y 64, with voxel x, y at
 * (-x, 64, -y).
 */
package jalmero.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, typed as the player types it; vol.nii is 4 x 3 x 5 with x + 10y + 100z. */
class JobsTest {
    @TempDir
    Path game;
    Path folder;

    @BeforeEach
    void start() throws IOException {
        folder = Game.begin(game);
        Game.nifti(folder.resolve("vol.nii"), 4, 3, 5, (x, y, z) -> x + 10 * y + 100 * z);
    }

    // Series "Scout" (number 3, one 2 x 2 slice) and "Axial" (number 7, three 2 x 3 slices).
    private void scans() throws IOException {
        Path scans = Files.createDirectory(folder.resolve("scans"));
        for (int k = 0; k < 3; k++) {
            // The Axial slices get first pixels 0, 100 and 200 and positions z = 0, 1 and 2.
            Game.dicom(scans.resolve("axial" + k + ".dcm"), 2, 3, 100 * k, "0020000E UI 1.2.3.4",
                    "00200011 IS 7", "0008103E LO Axial", "00080060 CS CT", "00200032 DS 0\\0\\" + k);
        }
        Game.dicom(scans.resolve("scout.dcm"), 2, 2, 0, "0020000E UI 1.2.3.5", "00200011 IS 3",
                "0008103E LO Scout", "00080060 CS MR", "00080008 CS DERIVED\\SECONDARY", "00180080 DS 5.5");
    }

    @Test
    void startRegistersEveryCommand() {
        // Game captured standard error during its one start, and this line appears there.
        assertTrue(Game.startLog.contains("MedicalImages loaded!"));
        // A leading ? returns the completions for the rest of the line as the messages.
        assertEquals(List.of("mi_load", "mi_info", "mi_series", "mi_unload", "mi_layer", "mi_layers",
                "mi_voxel_value", "mi_layer_central", "mi_layers_central", "mi_layers_auto_color"), Game.run("?/mi_"));
    }

    @Test
    void listsVolumesAndFolders() throws IOException {
        Files.createDirectory(folder.resolve("scans"));
        Files.writeString(folder.resolve("notes.txt"), "not a volume");
        Files.writeString(folder.resolve("Head.NII.GZ"), "");
        // notes.txt is left out while the empty Head.NII.GZ is listed, so the listing goes by an
        // extension in upper case too, not by the file's content, and it includes folders.
        assertEquals(List.of("Available NIfTI files:\nHead.NII.GZ\nscans\nvol.nii"), Game.run("/mi_load"));
        assertEquals(List.of("Head.NII.GZ", "scans", "vol.nii"), Game.run("?/mi_load "));
    }

    @Test
    void loadsAVolume() {
        assertEquals(List.of("Loaded vol.nii: 4 x 3 x 5"), Game.run("/mi_load vol.nii"));
    }

    @Test
    void reportsWhatIsLoaded() {
        assertEquals(List.of("Nothing is loaded - use /mi_load command."), Game.run("/mi_info"));
        Game.run("/mi_load vol.nii");
        assertEquals(List.of("Loaded vol.nii: 4 x 3 x 5"), Game.run("/mi_info"));
    }

    @Test
    void listsTheSeriesOfAFolder() throws IOException {
        scans();
        // Axial, 3 slices of 2 rows and 3 columns, is loaded as 3 x 2 x 3 even though it is second
        // in the list.
        assertEquals(List.of(
                "Loaded scans: 3 x 2 x 3",
                "DICOM series 2/2: Axial [CT], 3 slices",
                "Multiple series detected. Use /mi_series to list them."), Game.run("/mi_load scans"));
        // Sizes read columns x rows, as in 3x2 for Axial; TR is formatted here in the default
        // locale, so the expected text follows that locale.
        assertEquals(List.of(
                "DICOM series in scans:",
                "  [1] Scout [MR]",
                "    Series=3 | Acquisition=? | 1 slices | 2x2",
                "    TR=%.2f | TE=? | TI=? | UID 1.2.3.5".formatted(5.5),
                "    ImageType: DERIVED\\SECONDARY",
                "* [2] Axial [CT]",
                "    Series=7 | Acquisition=? | 3 slices | 3x2",
                "    TR=? | TE=? | TI=? | UID 1.2.3.4",
                "    ImageType: ?"), Game.run("/mi_series"));
    }

    @Test
    void choosesAnotherSeries() throws IOException {
        scans();
        Game.run("/mi_load scans");
        assertEquals(List.of("1", "2"), Game.run("?/mi_series "));
        // Scout has one 2 x 2 slice, so the volume becomes 1 x 2 x 2.
        assertEquals(List.of(
                "Selected DICOM series 1/2: Scout [MR], 1 slices, 2x2",
                "Image dimensions: 1 x 2 x 2"), Game.run("/mi_series 1"));
    }

    @Test
    void unloads() {
        Game.run("/mi_load vol.nii");
        assertEquals(List.of("Unloaded file."), Game.run("/mi_unload"));
        assertEquals(List.of("Nothing is loaded - use /mi_load command."), Game.run("/mi_info"));
    }

    @Test
    void drawsOneSlice() {
        Game.run("/mi_load vol.nii");
        // Layer 2 is z 1, with values 100 + x + 10y; 101 and 112 are left out as bounds, which
        // leaves 102, 103, 110 and 111 as the four blocks below.
        assertEquals(List.of("Placing layer 2 along z axis.", "Finished. Placed 4 blocks."),
                Game.run("/mi_layer z 2 101 112 stone"));
        assertEquals(Map.of("-2 64 0", "minecraft:stone", "-3 64 0", "minecraft:stone",
                "0 64 -1", "minecraft:stone", "-1 64 -1", "minecraft:stone"), Game.world());
    }

    @Test
    void stacksSlices() {
        Game.run("/mi_load vol.nii");
        // Layers 1 and 2 between 5 and 105: z 0 lets through rows y 1 and 2 (values 10 to 23), and
        // z 1 lets through only row 0 (values 100 to 103).
        Game.run("/mi_layers z 1 5 105 2 stone false");
        // With false, layer 2 comes out at y 64 and layer 1 at y 65.
        assertEquals(List.of("####", "....", "...."), Game.placed(64, 4, 3));
        assertEquals(List.of("....", "####", "####"), Game.placed(65, 4, 3));
    }

    @Test
    void printsVoxelValues() {
        Game.run("/mi_load vol.nii");
        assertEquals(List.of("1 1 1: 0.0"), Game.run("/mi_voxel_value 1 1 1"));
        // Indices start at 1, so 4 3 5 is voxel (3, 2, 4), and 3 + 20 + 400 = 423.
        assertEquals(List.of("4 3 5: 423.0"), Game.run("/mi_voxel_value 4 3 5"));
    }

    @Test
    void drawsTheLargestRegion() throws IOException {
        // The slice has regions of 2 and 3 pixels, and largest keeps the one of 3.
        Game.pattern(folder.resolve("regions.nii"), new String[] {"##..", "....", ".###"});
        Game.run("/mi_load regions.nii");
        assertEquals(List.of("Placed central component: 3 blocks."),
                Game.run("/mi_layer_central z 1 0 2 largest 4 1 0 stone"));
        assertEquals(List.of("....", "....", ".###"), Game.placed(64, 4, 3));
    }

    @Test
    void stacksOneRegionASlice() throws IOException {
        Game.pattern(folder.resolve("regions.nii"), new String[] {"##..", "....", ".###"}, new String[] {"###.", "....", "...#"});
        Game.run("/mi_load regions.nii");
        // Slice 2 keeps its row of 3 over the lone pixel; with true, slice 1 is at y 64 and slice
        // 2 is above it at y 65.
        Game.run("/mi_layers_central z 1 0 2 2 largest 4 1 0 stone true");
        assertEquals(List.of("....", "....", ".###"), Game.placed(64, 4, 3));
        assertEquals(List.of("###.", "....", "...."), Game.placed(65, 4, 3));
    }

    @Test
    void stacksHeatColouredSlicesDownwards() {
        Game.run("/mi_load vol.nii");
        assertEquals(List.of("Placing 2 layers from 1 along z axis.", "Finished placing blocks"),
                Game.run("/mi_layers_auto_color z 1 -1 130 2 7 false"));
        // All 24 voxels of the two 4 x 3 layers lie inside -1 to 130.
        assertEquals(24, Game.world().size());
        assertEquals("minecraft:blue_concrete", Game.world().get("0 64 0"));
        // The lowest value, 0 at (0, 0) of z 0, is blue at y 64; the highest, 123 at (3, 2) of z
        // 1, is black one block lower.
        assertEquals("minecraft:black_concrete", Game.world().get("-3 63 -2"));
    }
}
