/*
 * Declares a registry that issues typed ids for fonts, colors, images, pens and strings, maps ids
 * back to their values and counts each kind; string ids are created empty and filled in later
 * through setString.
 */
package com.alvator.glint;

public interface IResourceManager
{
    public IGlint.FontId defineFont(Font font);

    public IGlint.ColorId defineColor(Color color);

    public IGlint.ImageId defineImage(Image image);

    public IGlint.PenId definePen(Pen pen);

    public IGlint.StringId defineString();

    public void setString(IGlint.StringId id, String string);

    public Font getFont(IGlint.FontId id);

    public Color getColor(IGlint.ColorId id);

    public Image getImage(IGlint.ImageId id);

    public Pen getPen(IGlint.PenId id);

    public String getString(IGlint.StringId id);

    public int getFontCount();

    public int getColorCount();

    public int getImageCount();

    public int getPenCount();

    public int getStringCount();
}
