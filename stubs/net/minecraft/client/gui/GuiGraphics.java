// Stand-in for Minecraft's GuiGraphics (Minecraft 1.20.1): draws fills and text into an ARGB image
// and records every text drawn.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private static boolean noFonts;
    private final BufferedImage image;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        m_280509_(0, 0, width, height, 0xFF000000);
    }

    public BufferedImage image() {
        return image;
    }

    public List<String> texts() {
        return texts;
    }

    public void writePng(Path file) throws IOException {
        if (file.toAbsolutePath().getParent() != null) {
            Files.createDirectories(file.toAbsolutePath().getParent());
        }
        ImageIO.write(image, "png", file.toFile());
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.max(0, Math.min(x1, x2));
        int right = Math.min(image.getWidth(), Math.max(x1, x2));
        int top = Math.max(0, Math.min(y1, y2));
        int bottom = Math.min(image.getHeight(), Math.max(y1, y2));
        int alpha = argb >>> 24;
        if (alpha == 0) {
            return;
        }
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                image.setRGB(x, y, alpha == 255 ? argb : blend(image.getRGB(x, y), argb, alpha));
            }
        }
    }

    /**
     * Draws without the drop shadow that the game gives centred text.
     */
    public void m_280653_(Font font, Component text, int centreX, int y, int colour) {
        String s = text.getString();
        drawText(s, centreX - font.width(s) / 2, y, colour);
    }

    /**
     * Unlike the game, which shadows this text and returns the x where it ends, this draws no
     * shadow and returns only the text's width.
     */
    public int m_280430_(Font font, Component text, int x, int y, int colour) {
        String s = text.getString();
        drawText(s, x, y, colour);
        return font.width(s);
    }

    private void drawText(String s, int x, int y, int colour) {
        texts.add(x + "," + y + " " + s);
        // Text colours without alpha are drawn opaque.
        int argb = (colour & 0xFC000000) == 0 ? colour | 0xFF000000 : colour;
        if (!noFonts) {
            try {
                Graphics2D g = image.createGraphics();
                g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
                g.setColor(new Color(argb, true));
                g.drawString(s, x, y + 8);
                g.dispose();
                return;
            } catch (Throwable noFontsHere) {
                noFonts = true;
            }
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                int cx = x + i * Font.CHAR_WIDTH;
                m_280509_(cx, y, cx + 5, y + 7, argb);
            }
        }
    }

    private static int blend(int dst, int src, int alpha) {
        int out = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int d = dst >> shift & 0xFF;
            int s = src >> shift & 0xFF;
            out |= (d + (s - d) * alpha / 255) << shift;
        }
        return out;
    }
}
