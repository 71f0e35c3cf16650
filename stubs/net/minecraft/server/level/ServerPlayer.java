// Stand-in for the Minecraft server (a host program, not rebuilt here): just what the mod and the stand-in server use.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** The one player, standing still; what it is sent goes to its chat. */
public class ServerPlayer {
    private final Vec3 position;
    private final Consumer<String> chat;

    public ServerPlayer(Vec3 position, Consumer<String> chat) {
        this.position = position;
        this.chat = chat;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public void sendSystemMessage(Component message) {
        chat.accept(message.getString());
    }
}
