// Stand-in for the game's launcher (Minecraft 1.20.1 / Forge): plays the stand-in host from typed lines, one action each.
// Time: each line runs its action, then one game tick so queued work flows; `tick N` runs N ticks instead.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

// Lines come from the file named by the first argument, else standard input; the world root is -Dstandin.root (./run);
// -Dstandin.dedicated=true starts it as a dedicated server instead of a singleplayer world.
public final class Console {
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Host host;
        try {
            host = Host.start(Path.of(System.getProperty("standin.root", "run")), Boolean.getBoolean("standin.dedicated"));
        } catch (RuntimeException e) {
            System.out.println("[error] start failed: " + e.getMessage());
            System.exit(1);
            return;
        }
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                host.run(line);
                if (line.equals("quit")) {
                    break;
                }
            }
        }
        host.stop();
        System.exit(0);
    }
}
