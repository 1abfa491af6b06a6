// Stand-in for the game's NativeImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Not an image");
        return new NativeImage(img.getWidth(), img.getHeight());
    }

    public int m_84982_() { return width; }

    public int m_85084_() { return height; }

    /**
     * Frees nothing; the game's NativeImage releases its native pixel buffer here.
     */
    @Override
    public void close() {
    }
}
