// Stand-in for Options (Minecraft 1.20.1): field of view and the hide-GUI flag.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    public boolean f_92062_;

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }
}
