// Stand-in for the Minecraft server (a host program, not rebuilt here): just what the mod and the stand-in server use.
package net.minecraft.world.level.block;

/** The blocks that the mod names in its code. */
public class Blocks {
    public static final Colored CONCRETE = new Colored("concrete");

    /** One block in each of the colours, such as minecraft:blue_concrete. */
    public record Colored(String kind) {
        private Block of(String colour) {
            return new Block("minecraft:" + colour + "_" + kind);
        }

        public Block blue() {
            return of("blue");
        }

        public Block lightBlue() {
            return of("light_blue");
        }

        public Block green() {
            return of("green");
        }

        public Block yellow() {
            return of("yellow");
        }

        public Block orange() {
            return of("orange");
        }

        public Block red() {
            return of("red");
        }

        public Block black() {
            return of("black");
        }
    }
}
