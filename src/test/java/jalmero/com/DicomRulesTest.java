/*
 * Writes small DICOM files into scans with Game.dicom and checks, through the replies of /mi_load,
 * /mi_series, /mi_info and /mi_voxel_value, how files are grouped into series, which series gets
 * loaded, and how slices are ordered and rescaled. Each test starts from a fresh game folder with
 * an empty scans folder.
 */
package jalmero.com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a DICOM folder becomes series, which one is loaded, and the order and values of its slices. */
class DicomRulesTest {
    @TempDir
    Path game;
    Path scans;

    @BeforeEach
    void start() throws IOException {
        scans = Files.createDirectory(Game.begin(game).resolve("scans"));
    }

    @Test
    void seriesAreGroupedByUidAndSizeAndMissingNumbersSortLast() throws IOException {
        // a1 and a2 share a UID and a size, so they form one series of 2 slices; a3 has the same
        // UID but 3 x 3 pixels, so it forms a series of its own.
        Game.dicom(scans.resolve("a1"), 2, 2, 0, "0020000E UI 1.9.1", "00200011 IS 5", "0008103E LO A");
        Game.dicom(scans.resolve("a2"), 2, 2, 0, "0020000E UI 1.9.1", "00200011 IS 5", "0008103E LO A");
        Game.dicom(scans.resolve("a3"), 3, 3, 0, "0020000E UI 1.9.1", "00200011 IS 5", "0008103E LO A big");
        Game.dicom(scans.resolve("b"), 2, 2, 0, "0020000E UI 1.9.2", "0008103E LO B");
        Game.dicom(scans.resolve("c"), 2, 2, 0, "0020000E UI 1.9.3", "00200011 IS 12", "0008103E LO C");
        // With rows 0 no pixel elements are written, and this file forms no series: only 4 series
        // are listed.
        Game.dicom(scans.resolve("no_rows"), 0, 0, 0, "0020000E UI 1.9.4", "00200011 IS 1");
        Game.run("/mi_load scans");
        // Series are ordered by series number, with B, which has none, last; * marks the loaded
        // series, the one with 2 slices, and [?] marks a missing modality. The TR and ImageType
        // lines are filtered out.
        assertEquals(List.of(
                "DICOM series in scans:",
                "* [1] A [?]",
                "    Series=5 | Acquisition=? | 2 slices | 2x2",
                "  [2] A big [?]",
                "    Series=5 | Acquisition=? | 1 slices | 3x3",
                "  [3] C [?]",
                "    Series=12 | Acquisition=? | 1 slices | 2x2",
                "  [4] B [?]",
                "    Series=? | Acquisition=? | 1 slices | 2x2"),
                Game.run("/mi_series").stream().filter(line -> !line.startsWith("    TR") && !line.startsWith("    Image")).toList());
        assertEquals(List.of("[failure] Series index must be between 1 and 4"), Game.run("/mi_series 5"));
        assertEquals("DICOM series: 1/4", Game.run("/mi_info").get(1).lines().findFirst().orElseThrow());
    }

    @Test
    void equalSliceCountsLoadTheFirstSeriesInOrder() throws IOException {
        Game.dicom(scans.resolve("x"), 2, 2, 0, "0020000E UI 1.9.1", "00200011 IS 9", "0008103E LO X");
        Game.dicom(scans.resolve("y"), 2, 2, 0, "0020000E UI 1.9.2", "00200011 IS 4", "0008103E LO Y");
        // Both series have 1 slice, and Y, listed first because of its lower series number 4, is
        // the one loaded.
        assertEquals("DICOM series 1/2: Y [?], 1 slices", Game.run("/mi_load scans").get(1));
    }

    @Test
    void slicesFollowTheNormalAndAreRescaled() throws IOException {
        // Rows along +y and columns along -z make the normal -x: the largest x comes first.
        for (int x : new int[] {10, 30, 20}) {
            // s10, s30 and s20 get first pixels 100, 300 and 200; a value v is rescaled to 2 × v −
            // 1024.
            Game.dicom(scans.resolve("s" + x), 2, 2, 10 * x, "00200032 DS " + x + "\\0\\0",
                    "00200037 DS 0\\1\\0\\0\\0\\-1", "00281053 DS 2", "00281052 DS -1024");
        }
        Game.run("/mi_load scans");
        // Along the normal -x the positions are -30, -20 and -10, so s30 is slice 1: 2 × 300 −
        // 1024 = -424; slice 2 is s20, giving -624.
        assertEquals(List.of("1 1 1: -424.0"), Game.run("/mi_voxel_value 1 1 1"));
        assertEquals(List.of("2 1 1: -624.0"), Game.run("/mi_voxel_value 2 1 1"));
        // Slice 3 is s10; row 2, column 2 is its fourth pixel, 103, and 2 × 103 − 1024 = -818.
        assertEquals(List.of("3 2 2: -818.0"), Game.run("/mi_voxel_value 3 2 2"));
    }

    @Test
    void slicesWithoutPositionFollowTheInstanceNumber() throws IOException {
        for (int instance : new int[] {3, 1, 2}) {
            Game.dicom(scans.resolve("i" + instance), 2, 2, 10 * instance, "00200013 IS " + instance);
        }
        Game.run("/mi_load scans");
        // No rescale elements are written, so the raw first pixels 10 and 30 come back unchanged.
        assertEquals(List.of("1 1 1: 10.0"), Game.run("/mi_voxel_value 1 1 1"));
        assertEquals(List.of("3 1 1: 30.0"), Game.run("/mi_voxel_value 3 1 1"));
    }
}
