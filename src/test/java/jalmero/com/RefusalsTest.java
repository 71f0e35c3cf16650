/*
 * Checks that refused input leaves things as they were: a failed load keeps the volume that was
 * already loaded, bad drawing arguments place no blocks, and a source without permission can
 * neither run nor complete the commands. Each test starts from a fresh game folder with vol.nii
 * already loaded, every voxel set to 1.
 */
package jalmero.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** What the loader and the commands refuse; vol.nii, 4 x 3 x 5, is loaded first. */
class RefusalsTest {
    @TempDir
    Path game;
    Path folder;

    @BeforeEach
    void load() throws IOException {
        folder = Game.begin(game);
        Game.nifti(folder.resolve("vol.nii"), 4, 3, 5, (x, y, z) -> 1);
        Game.run("/mi_load vol.nii");
    }

    @Test
    void loaderRefusesAndWhatWasLoadedStays() throws IOException {
        // The copy makes ../vol.nii an existing file, so the refusal comes from the path itself
        // and not from a missing file; the quotes are needed because / ends an unquoted word.
        Files.copy(folder.resolve("vol.nii"), game.resolve("vol.nii"));
        Files.writeString(folder.resolve("notes.txt"), "not a volume");
        assertEquals(List.of("[failure] Couldn't load ../vol.nii: Invalid path: ../vol.nii"),
                Game.run("/mi_load \"../vol.nii\""));
        // The message gives the absolute, normalized path inside medicalimages.
        assertEquals(List.of("[failure] Couldn't load gone.nii: File or directory not found: "
                + folder.toAbsolutePath().normalize().resolve("gone.nii")), Game.run("/mi_load gone.nii"));
        // notes.txt exists but is in no volume format.
        assertEquals(List.of("[failure] Couldn't load notes.txt: Unsupported medical image format: notes.txt"),
                Game.run("/mi_load notes.txt"));
        // After the three refused loads, vol.nii is still the loaded volume.
        assertEquals(List.of("Loaded vol.nii: 4 x 3 x 5"), Game.run("/mi_info"));
        assertEquals(List.of("[failure] Loaded image is not DICOM."), Game.run("/mi_series 1"));
        // CTLoader.load refuses a series index for a single file by throwing an IOException rather
        // than sending a chat message.
        assertEquals("Series selection is only available for DICOM directories.",
                assertThrows(IOException.class, () -> CTLoader.load("vol.nii", 1)).getMessage());
    }

    @Test
    void drawingCommandsRefuseBadArgumentsAndPlaceNothing() {
        assertEquals(List.of("[failure] Invalid axis. Use x, y or z."), Game.run("/mi_layer w 1 0 9 stone"));
        // z has 5 layers, numbered from 1, so layer 6 is out of bounds.
        assertEquals(List.of("[failure] Layer out of bounds. Axis z has 5 layers."), Game.run("/mi_layer z 6 0 9 stone"));
        assertEquals(List.of("[failure] n_layers must be greater than 0."), Game.run("/mi_layers z 1 0 9 0 stone true"));
        // Starting at layer 2, four layers would need layers 2 to 5, one more than the 4 layers of
        // x.
        assertEquals(List.of("[failure] Requested layers exceed image bounds. Axis x has 4 layers."),
                Game.run("/mi_layers x 2 0 9 4 stone true"));
        assertEquals(List.of("[failure] Connectivity must be 4 or 8."),
                Game.run("/mi_layer_central z 1 0 9 center 5 1 0 stone"));
        assertEquals(List.of("[failure] Selection must be center, largest or largest_near_center."),
                Game.run("/mi_layers_central z 1 0 9 1 middle 4 1 0 stone true"));
        // The first registration's n_layers, which refuses 0, stays in the merged command tree.
        assertTrue(Game.run("/mi_layers_auto_color z 1 0 9 0 3 true").getFirst()
                .startsWith("[failure] Integer must not be less than 1, found 0"));
        // None of the refused commands placed a block.
        assertTrue(Game.world().isEmpty());
    }

    @Test
    void playersWhoAreNoOperatorsCanNeitherSeeNorRunTheCommands() throws CommandSyntaxException {
        List<String> chat = new ArrayList<>();
        CommandSourceStack player =
                new CommandSourceStack(new ServerPlayer(new Vec3(0.5, 64, 0.5), chat::add), Game.server.level(), 0);
        // The dispatcher skips every node the source may not use, so the first word finds no child
        // and parsing throws.
        assertThrows(CommandSyntaxException.class, () -> Game.server.dispatcher().execute("mi_layer z 1 0 9 stone", player));
        assertEquals(List.of(), Game.server.dispatcher().getCompletionSuggestions("mi_", player));
        // Neither refusal sent the player a message or placed a block.
        assertTrue(chat.isEmpty() && Game.world().isEmpty());
    }
}
