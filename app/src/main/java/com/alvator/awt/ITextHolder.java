package com.alvator.awt;

/**
 * Something whose text can be edited in place.
 */
public interface ITextHolder
{
    String getText();

    void setText(String text);
}
