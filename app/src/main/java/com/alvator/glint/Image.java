/*
 * Wraps image content in one of three forms behind common accessors: encoded bytes, a general AWT
 * image, or a BufferedImage. The static getInstance methods choose the form; the URL variant reads
 * the whole resource into memory and uses the URL text as the id, and the AWT variant picks the
 * BufferedImage form whenever the object is one. The byte form decodes lazily through ImageIO when
 * a size or an AWT image is first needed, and classifies its data by leading signature bytes. The
 * two AWT-backed forms always report TYPE_ARGB and build a fresh int pixel array on each getData
 * call.
 */
package com.alvator.glint;

import com.alvator.arch.ElxLoggerJ;

import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

public abstract class Image {

    public static final int TYPE_ARGB  = 1;
    public static final int TYPE_BYTES = 2;
    public static final int TYPE_JPEG  = 3;
    public static final int TYPE_GIF   = 4;
    public static final int TYPE_PNG   = 5;

    /**
     * Compared against the start of the data in ByteImage.getDataType; a match on these first
     * bytes alone decides the type, and the rest of the data is not checked.
     */
    private static final byte[] SIG_JPEG = { (byte)0xFF, (byte)0xD8,
                                             (byte)0xFF };

    private static final byte[] SIG_GIF = { (byte)'G',  (byte)'I',  (byte)'F' };

    private static final byte[] SIG_PNG = { (byte)0x89, 80, 78, 71, 13, 10, 26, 10 };

    //----------------------------------------------------------------------
    // Static Constructors

    public static Image getInstance(URL url) throws MalformedURLException,
                                                    IOException {
        // Reads the stream in 4096-byte chunks until read returns -1, so everything is collected
        // in memory before any decoding happens.
        final byte[] buf = new byte[4096];
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        final InputStream in = url.openStream();
        try {
            for (int bytesRead; (bytesRead = in.read(buf)) >= 0; )
                bos.write(buf, 0, bytesRead);
        } finally {
            // Closing in finally releases the stream even when a read throws; the exception still
            // reaches the caller.
            in.close();
        }

        return new ByteImage(bos.toByteArray(), url.toString());
    }

    public static Image getInstance(final byte[] data, final String idData) {
        return new ByteImage(data, idData);
    }

    public static Image getInstance(final byte[] data, final String idData,
                                    final java.awt.Image image) {
        return new ByteImage(data, idData, image);
    }

    public static Image getInstance(final java.awt.Image image,
                                    final String idData) {
        // Any AWT image that is not a BufferedImage goes to the form that reads pixels through
        // PixelGrabber.
        if (image instanceof java.awt.image.BufferedImage)
            return new BufferedImage((java.awt.image.BufferedImage)image, idData);
        else
            return new AWTImage(image, idData);
    }

    //----------------------------------------------------------------------
    // Attributes

    /** Return the width. */
    public abstract int getWidth();

    /** Return the height. */
    public abstract int getHeight();

    /** Returns the id data. */
    public abstract String getId();

    /**
     * Return the type of the image data returned by {@link #getData}.
     */
    public abstract int getDataType();

    /**
     * Return the image data.  The type of the data is given by
     * {@link #getDataType}.
     */
    public abstract Object getData();

    /**
     * Return the image as an AWT Image.
     */
    public abstract java.awt.Image asAWTImage();

    //----------------------------------------------------------------------

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Image.class);

    //--------------------------------------------------------------------------
    // ByteImage

    private static class ByteImage extends Image {

        private final byte[]   m_Bytes;
        private final String   m_Id;

        private java.awt.Image m_Image;
        private int            m_Width;
        private int            m_Height;

        public ByteImage(final byte[] bytes, final String id) {
            m_Bytes = bytes;
            m_Id = id;
        }
        public ByteImage(final byte[] bytes, final String id,
                         final java.awt.Image image) {
            m_Bytes = bytes;
            m_Id = id;
            m_Image  = image;

            // Because the decoded image is supplied here, m_Image is non-null, so load never runs
            // for this object and these sizes are kept as read.
            m_Width  = m_Image.getWidth(null);
            m_Height = m_Image.getHeight(null);
        }

        /**
         * Decodes m_Bytes with ImageIO. On failure it only logs, leaving m_Image null and both
         * sizes at 0, so every later size or asAWTImage call retries the decode and logs again.
         */
        private void load() {
            try {
                m_Image  = ImageIO.read(new ByteArrayInputStream(m_Bytes));
                // ImageIO.read returns null rather than throwing when no reader recognises the
                // bytes; turning that into an IOException sends it down the same logging path.
                if (m_Image == null) throw new IOException("Java ImageIO can't determine or process this image format");
                m_Width  = m_Image.getWidth(null);
                m_Height = m_Image.getHeight(null);
            }
            catch (IOException ex) {
                m_Log.error("Error loading image: " + ex, ex);
            }
        }

        public int getWidth() {
            if (m_Image == null) load();
            return m_Width;
        }

        public int getHeight() {
            if (m_Image == null) load();
            return m_Height;
        }

        public String getId() {
            return m_Id;
        }

        /**
         * Checks signatures in the order JPEG, GIF, PNG and falls back to TYPE_BYTES; for example,
         * data starting with the bytes G, I, F yields TYPE_GIF without any decoding.
         */
        public int getDataType() {
            if (this.startsWith(m_Bytes, SIG_JPEG))
                return TYPE_JPEG;
            else if (this.startsWith(m_Bytes, SIG_GIF))
                return TYPE_GIF;
            else if (this.startsWith(m_Bytes, SIG_PNG))
                return TYPE_PNG;
            else
                return TYPE_BYTES;
        }

        private boolean startsWith(final byte[] data, final byte[] test) {
            // Data shorter than the signature does not match it.
            if (data.length < test.length)
                return false;
            for (int i = 0;  i < test.length;  ++i) {
                if (data[i] != test[i])
                    return false;
            }
            return true;
        }

        public Object getData() {
            return m_Bytes;
        }

        public java.awt.Image asAWTImage() {
            if (m_Image == null) load();
            return m_Image;
        }
    }

    //--------------------------------------------------------------------------
    // AWTImage

    private static class AWTImage extends Image {

        private final java.awt.Image m_Image;
        private final String         m_Id;
        private final int            m_Width;
        private final int            m_Height;

        /**
         * The size is read once here with a null observer and cached; later size calls do not
         * query the image again.
         */
        public AWTImage(final java.awt.Image image, final String id) {
            if (image == null)
                throw new IllegalArgumentException("Image is null");

            m_Image  = image;
            m_Id = id;

            m_Width  = m_Image.getWidth(null);
            m_Height = m_Image.getHeight(null);
        }

        public int getWidth() {
            return m_Width;
        }

        public int getHeight() {
            return m_Height;
        }

        public String getId() {
            return m_Id;
        }

        public int getDataType() {
            return TYPE_ARGB;
        }

        /**
         * Allocates width times height ints filled row by row with scansize m_Width, so pixel (x,
         * y) lands at index y * m_Width + x; for a 3 by 2 image, (2, 1) is at index 5.
         */
        public Object getData() {
            final int[] pixels = new int[m_Width * m_Height];

            final PixelGrabber pg = new PixelGrabber(m_Image, 0, 0,
                                                     m_Width, m_Height,
                                                     pixels, 0, m_Width);
            try {
                // grabPixels returns false when the grab fails or is aborted; null is then
                // returned instead of a partly filled array.
                if (!pg.grabPixels())
                    return null;
            }
            catch (InterruptedException e) {
                m_Log.warn("PixelGrabber interrupted");
                // Restores the interrupt flag that the caught exception cleared, so callers
                // further up can still see the interruption.
                Thread.currentThread().interrupt();
                return null;
            }

            return pixels;
        }

        public java.awt.Image asAWTImage() {
            return m_Image;
        }
    }

    //--------------------------------------------------------------------------
    // BufferedImage

    private static class BufferedImage extends Image {

        private final java.awt.image.BufferedImage m_Image;
        private final String         m_Id;
        private final int            m_Width;
        private final int            m_Height;

        public BufferedImage(final java.awt.image.BufferedImage image, final String id) {
            m_Image  = image;
            m_Id = id;

            m_Width  = m_Image.getWidth();
            m_Height = m_Image.getHeight();
        }

        public int getWidth() {
            return m_Width;
        }

        public int getHeight() {
            return m_Height;
        }

        public String getId() {
            return m_Id;
        }

        public int getDataType() {
            return TYPE_ARGB;
        }

        /**
         * With a null array argument, getRGB allocates a new array of width times height default
         * ARGB values, laid out row by row with scansize width.
         */
        public Object getData() {
            final int width  = m_Image.getWidth();
            final int height = m_Image.getHeight();
            return m_Image.getRGB(0, 0, width, height, null, 0, width);
        }

        public java.awt.Image asAWTImage() {
            return m_Image;
        }
    }
}
