/*
 * Loads a two-slice volume of 0s and 1s and draws one slice with /mi_layer_central, then reads the
 * placed stone back as rows of # to show which region was kept for each selection mode,
 * connectivity, minimum size and centre radius. The file is written before each test, and each
 * keep call starts again from an empty world.
 */
package jalmero.com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How /mi_layer_central picks the one region it keeps; the centre of a 7 x 7 slice is (3, 3). */
class ComponentSelectionTest {
    // A 3 x 3 block, two single pixels on its diagonal through the centre, and a far pair.
    private static final String[] DIAGONAL = {
            "###....",
            "###....",
            "###....",
            "...#...",
            "....#..",
            ".......",
            ".....##"};
    // A block of 8 whose nearest pixel is 2 from the centre, and a pair on the centre.
    private static final String[] FAR_BLOCK = {
            "####...",
            "####...",
            ".......",
            "...##..",
            ".......",
            ".......",
            "......."};

    @TempDir
    Path game;

    @BeforeEach
    void write() throws IOException {
        // Slice 1 (z 0) is DIAGONAL and slice 2 is FAR_BLOCK; begin also creates the medicalimages
        // folder that the file goes into.
        Game.pattern(Game.begin(game).resolve("slices.nii"), DIAGONAL, FAR_BLOCK);
    }

    private List<String> keep(int layer, String selection, int connectivity, int minSize, int centerRadius)
            throws IOException {
        // Unloads the volume and clears the blocks, so a second call in the same test shows only
        // its own placement.
        Game.begin(game);
        Game.run("/mi_load slices.nii");
        // The bounds 0 and 2 let the 1s of the # pixels through but not the 0s around them.
        Game.run("/mi_layer_central z %d 0 2 %s %d %d %d stone".formatted(layer, selection, connectivity, minSize, centerRadius));
        return Game.placed(64, 7, 7);
    }

    @Test
    void centerJoinsDiagonalNeighboursOnlyWithConnectivityEight() throws IOException {
        // With 4 the centre pixel touches nothing and is kept alone; with 8 it joins the block at
        // (2, 2) and the pixel at (4, 4), 11 pixels in all, while the pair in row 6 stays apart.
        assertEquals(List.of(".......", ".......", ".......", "...#...", ".......", ".......", "......."),
                keep(1, "center", 4, 1, 0));
        assertEquals(List.of("###....", "###....", "###....", "...#...", "....#..", ".......", "......."),
                keep(1, "center", 8, 1, 0));
    }

    @Test
    void minSizeDropsSmallRegionsInEveryMode() throws IOException {
        // Size 2 drops the lone centre pixel, and the 3 x 3 block, the nearest and largest region
        // left, is kept instead.
        assertEquals(List.of("###....", "###....", "###....", ".......", ".......", ".......", "......."),
                keep(1, "center", 4, 2, 0));
        // The largest region has 9 pixels, fewer than 10, so nothing is placed.
        assertEquals(List.of(".......", ".......", ".......", ".......", ".......", ".......", "......."),
                keep(1, "largest", 4, 10, 0));
    }

    @Test
    void largestNearCenterKeepsTheLargestWithinTheRadius() throws IOException {
        // The block's nearest pixel, row 1 column 3, is 2 from the centre, so radius 1 leaves only
        // the pair on the centre.
        assertEquals(List.of(".......", ".......", ".......", "...##..", ".......", ".......", "......."),
                keep(2, "largest_near_center", 4, 1, 1));
        // Radius 2 reaches the block, whose 8 pixels beat the pair's 2.
        assertEquals(List.of("####...", "####...", ".......", ".......", ".......", ".......", "......."),
                keep(2, "largest_near_center", 4, 1, 2));
        // Radius 0 does not restrict the choice to the centre here: the block, 2 away, is still
        // kept.
        assertEquals(List.of("####...", "####...", ".......", ".......", ".......", ".......", "......."),
                keep(2, "largest_near_center", 4, 1, 0));
    }
}
