/*
 * Encodes a buffered image as PNG and writes it as an RTF picture, either inside a Word 2003 shape
 * or inside a paragraph frame positioned from the page corner. The setters supply the image,
 * bounds, size mode and form before write runs. Write emits nothing while no image is set, and
 * dispose releases the image, so writes after it emit nothing too.
 */
package com.alvator.rtf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A picture placed at a position on the page (twips), as a PNG. In the Word 2003 form it stands
 * in a shape (\shp with \shppict), else in a positioned frame. The size mode "Stretch" scales
 * the picture to the bounds; "Clip" keeps its own size.
 */
public class RTFImage extends RTFChunk {

    public void setImage(BufferedImage image) {
        m_Image = image;
    }

    public void setBounds(int x, int y, int width, int height) {
        m_X = x;
        m_Y = y;
        m_Width = width;
        m_Height = height;
    }

    public void setAlignment(int alignment) {
        m_Alignment = alignment;
    }

    public void setSizeMode(String sizeMode) {
        m_SizeMode = sizeMode;
    }

    public void setWord2003(boolean word2003) {
        m_Word2003 = word2003;
    }

    @Override
    public void write(RTFWriter out) throws IOException {
        if (m_Image == null) {
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(m_Image, "png", png);
        int picw = m_Image.getWidth();
        int pich = m_Image.getHeight();
        // Outside Stretch the goal size is 15 twips per pixel, so a 200 by 100 pixel image becomes
        // 3000 by 1500 twips; Stretch uses the bounds instead.
        int goalw = "Stretch".equals(m_SizeMode) ? m_Width : picw * 15;
        int goalh = "Stretch".equals(m_SizeMode) ? m_Height : pich * 15;
        if (m_Word2003) {
            // Each push here is matched by a pop below, closing sv, sp, shpinst and shp in turn;
            // writePict balances its own group.
            out.push();
            out.command("shp");
            out.push();
            out.command("*\\shpinst");
            out.command("shpleft" + m_X);
            out.command("shptop" + m_Y);
            out.command("shpright" + (m_X + m_Width));
            out.command("shpbottom" + (m_Y + m_Height));
            out.command("shpbxpage");
            out.command("shpbypage");
            out.command("shpwr3");
            out.push();
            out.command("sp");
            out.push();
            // The shape property named pib takes the picture as its value in the sv group.
            out.command("sn");
            out.text("pib");
            out.pop();
            out.push();
            out.command("sv");
            writePict(out, png.toByteArray(), picw, pich, goalw, goalh);
            out.pop();
            out.pop();
            out.pop();
            out.pop();
        } else {
            // Frame form: a fresh paragraph positioned from the page corner, where the negative
            // absh asks for an exact height; par ends the paragraph.
            out.command("pard");
            out.command("pvpg");
            out.command("phpg");
            out.command("posx" + m_X);
            out.command("posy" + m_Y);
            out.command("absw" + m_Width);
            out.command("absh-" + m_Height);
            writePict(out, png.toByteArray(), picw, pich, goalw, goalh);
            out.command("par");
        }
    }

    private void writePict(RTFWriter out, byte[] png, int picw, int pich, int goalw, int goalh) throws IOException {
        out.push();
        out.command("pict");
        out.command("pngblip");
        out.command("picw" + picw);
        out.command("pich" + pich);
        out.command("picwgoal" + goalw);
        out.command("pichgoal" + goalh);
        // Sized for two hex digits per byte plus a line break per 64 bytes.
        StringBuilder hex = new StringBuilder(png.length * 2 + png.length / 64 + 2);
        hex.append("\r\n");
        for (int i = 0; i < png.length; i++) {
            // Masking with 0xF keeps the sign bits of negative bytes out of the high digit;
            // forDigit gives lowercase, so byte -1 becomes ff.
            hex.append(Character.forDigit((png[i] >> 4) & 0xF, 16)).append(Character.forDigit(png[i] & 0xF, 16));
            // Breaks the line after every 64 bytes, that is every 128 hex characters.
            if (i % 64 == 63) {
                hex.append("\r\n");
            }
        }
        // Passed through so the hex is not escaped as text; the leading line break ends the
        // preceding control word.
        out.passThrough(hex.toString());
        out.pop();
    }

    @Override
    public void dispose() {
        if (m_Image != null) {
            m_Image.flush();
            m_Image = null;
        }
    }

    private BufferedImage m_Image;
    private int m_X;
    private int m_Y;
    private int m_Width;
    private int m_Height;
    private int m_Alignment;
    private String m_SizeMode;
    private boolean m_Word2003;
}
