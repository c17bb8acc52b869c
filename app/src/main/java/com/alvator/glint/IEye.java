package com.alvator.glint;

/**
 * Read side of a stored document: pages and resources can be fetched as raw bytes or replayed into
 * an IGlint.
 */
public interface IEye {

    public int getWidth();

    public int getHeight();

    public String getName();

    public int getPageCount();

    /**
     * Provides an interface to fully extract resource objects.
     */
    public void getResources(IGlint r);

    public int getResourceCount();

    /**
     * Returns the raw bytes of resource i, counted up to getResourceCount().
     */
    public byte[] getResources(int i);

    /**
     * Provides an interface to fully extract page definitions.
     */
    public void getPage(final int i, final IGlint out);

    /**
     * Returns a page
     */
    public byte[] getPage(final int i);

    public TOC getTick();

    public PrintAttributes getPrintAttributes();

    public PageSetup getPageSetup(int pageNum);

    /**
     * Per-page size and orientation; orientation uses the ORIENTATION_ codes in GraphicsCodes.
     */
    class PageSetup
    {
        public int width;
        public int height;
        public int orientation;

        public PageSetup(int width, int height, int orientation)
        {
            this.width = width;
            this.height = height;
            this.orientation = orientation;
    }
}

}
