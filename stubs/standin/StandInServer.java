// Stand-in for the Minecraft server with the Fabric loader, the host that loads the mod: one player
// in one world, commands typed on standard input.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Usage: StandInServer game_folder [x y z]. Starts the mods named in fabric.mod.json, then reads
 * lines: "/command ..." runs a command as the player, an operator, standing at x y z (by default
 * 0.5 64 0.5), "?/partial command" prints the completions for its last word. At the end of input
 * the world's blocks are saved to world.txt in the game folder.
 */
public class StandInServer {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerLevel level = new ServerLevel();
    private final CommandSourceStack source;
    private final Consumer<String> out;

    public StandInServer(Path gameDir, Vec3 playerPosition, Consumer<String> out) throws Exception {
        this.out = out;
        this.source = new CommandSourceStack(new ServerPlayer(playerPosition, out), level, 4);
        FabricLoader.getInstance().setGameDir(gameDir);
        try (Reader reader = new InputStreamReader(
                StandInServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitialize();
            }
        }
        CommandRegistrationCallback.EVENT.invoker()
                .register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
    }

    /** Runs one line of input; every message it leads to goes to out. */
    public void handle(String line) {
        try {
            if (line.startsWith("?/")) {
                dispatcher.getCompletionSuggestions(line.substring(2), source).forEach(out);
            } else if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1), source);
            } else if (!line.isBlank()) {
                out.accept("[error] Commands start with / and completions with ?/");
            }
        } catch (CommandSyntaxException e) {
            out.accept("[failure] " + e.getMessage());
        } catch (RuntimeException e) {
            out.accept("[error] " + e);
        }
    }

    public ServerLevel level() {
        return level;
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    /** Writes the placed blocks to world.txt, one "x y z block_id" a line, and returns how many. */
    public int save() throws IOException {
        List<String> lines = level.blocks().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingInt(BlockPos::getX)
                        .thenComparingInt(BlockPos::getY)
                        .thenComparingInt(BlockPos::getZ)))
                .map(e -> e.getKey().getX() + " " + e.getKey().getY() + " " + e.getKey().getZ() + " "
                        + e.getValue().block().id())
                .toList();
        Files.write(FabricLoader.getInstance().getGameDir().resolve("world.txt"), lines);
        return lines.size();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 4) {
            System.err.println("Usage: StandInServer game_folder [x y z]");
            System.exit(2);
        }
        Vec3 position = args.length == 4
                ? new Vec3(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]))
                : new Vec3(0.5, 64, 0.5);
        StandInServer server = new StandInServer(Path.of(args[0]).toAbsolutePath(), position, System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            server.handle(line);
        }
        System.out.println("Saved " + server.save() + " blocks to world.txt");
    }
}
