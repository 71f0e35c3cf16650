/*
 * Writes a volume that is a single row of the given values, colours it with /mi_layers_auto_color
 * over a range cut into nColors steps, and reads back the block id at each position. Voxel x lands
 * at (-x, 64, 0), so a value that is left out shows up as a missing key.
 */
package jalmero.com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The colours of /mi_layers_auto_color, on a row of voxels drawn towards negative X. */
class HeatScaleTest {
    @TempDir
    Path game;

    private Map<String, String> colour(String range, int nColors, double... values) throws IOException {
        Game.nifti(Game.begin(game).resolve("row.nii"), values.length, 1, 1, (x, y, z) -> values[x]);
        Game.run("/mi_load row.nii");
        Game.run("/mi_layers_auto_color z 1 " + range + " 1 " + nColors + " true");
        return Game.world();
    }

    @Test
    void boundsAreLeftOutAndAStepStartsAtItsEdge() throws IOException {
        // The range 0 to 100 in 4 steps of 25: 0 at x 0 and 100 at x 5 place nothing; 0.5 and 24.9
        // share the first step, 25 starts the second, and 99.9 falls in the last.
        assertEquals(Map.of(
                "-1 64 0", "minecraft:blue_concrete",
                "-2 64 0", "minecraft:blue_concrete",
                "-3 64 0", "minecraft:green_concrete",
                "-4 64 0", "minecraft:black_concrete"), colour("0 100", 4, 0, 0.5, 24.9, 25, 99.9, 100));
    }

    @Test
    void stepsSpreadOverTheSevenColoursByRounding() throws IOException {
        // Five steps of 20 put each value in a step of its own, and each gets a different colour;
        // the first and last steps are the same blue and black as with four steps.
        assertEquals(Map.of(
                "0 64 0", "minecraft:blue_concrete",
                "-1 64 0", "minecraft:green_concrete",
                "-2 64 0", "minecraft:yellow_concrete",
                "-3 64 0", "minecraft:red_concrete",
                "-4 64 0", "minecraft:black_concrete"), colour("0 100", 5, 10, 30, 50, 70, 90));
    }
}
