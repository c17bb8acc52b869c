package com.alvator.map.coloring;

import com.alvator.arch.util.URLLoader;
import com.alvator.util.FileUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Algorithm that uses an image from which the colours are selected.
 * The top pixels of the image are used, generally a pixel high.
 */
public class ImageColoringAlgorithm extends PositionBasedColoringAlgorithm {

    @Override
    public void setConfig(String pathOrUrl) throws RuntimeException {
        // Load image
        InputStream in = null;
        try {
            // The stream is assigned inside the call so the finally block can close it even if
            // reading fails. If ImageIO returns null for an unknown format, the following line
            // throws NullPointerException, which is not wrapped.
            m_Image = ImageIO.read(in = URLLoader.getInputStream(pathOrUrl));
            m_Width = m_Image.getWidth();
        } catch(IOException ex) {
            throw new RuntimeException("Error reading image: " + ex, ex);
        } finally {
            FileUtil.close(in);
        }
    }

    @Override
    public Color getColor(float pos) {
        // Get x position (top row of pixels)
        int x = (int)(pos * (m_Width-1));
        return new Color(m_Image.getRGB(x, 0));
    }

    @Override // IColoringAlgorithm
    public void fillContinuousRange(Graphics2D g, Rectangle bounds, boolean vertical, boolean forward) {
        // Translate
        g.translate(bounds.x, bounds.y);

        // Draw either horizontally or vertically
        if (vertical) {
            // Rotate
            g.rotate(Math.PI / 2);
            // After a quarter turn, this shift brings the image back inside the bounds area.
            g.translate(0, -bounds.width);

            // Draw image vertically, using only the top row of the source
            // Note: Dest rect has width as height and vice versa due to the rotation
            if (forward) {
                g.drawImage(m_Image, 0, 0, bounds.height, bounds.width, 0, 0, m_Width, 1, null);
            } else {
                // Swapped source x coordinates mirror the strip horizontally.
                g.drawImage(m_Image, 0, 0, bounds.height, bounds.width, m_Width, 0, 0, 1, null);
            }

            // Rotate back
            g.translate(0, bounds.width);
            g.rotate(-Math.PI / 2);
        } else {
            // Draw image horizontally
            if (forward) {
                g.drawImage(m_Image, 0, 0, bounds.width, bounds.height, 0, 0, m_Width, 1, null);
            } else {
                g.drawImage(m_Image, 0, 0, bounds.width, bounds.height, m_Width, 0, 0, 1, null);
            }
        }

        // Translate back
        g.translate(-bounds.x, -bounds.y);
    }

    // Internal data
    private BufferedImage m_Image;
    private int m_Width;

}
