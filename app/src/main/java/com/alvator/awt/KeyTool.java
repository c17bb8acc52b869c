package com.alvator.awt;

/**
 * Base of the tools that edit something from the keyboard on a canvas.
 */
public class KeyTool
{
}
