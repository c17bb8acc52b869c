/*
 * Declares an empty public class with no fields or methods.
 */
package com.alvator.pdf;

public class PDFUtil
{
}
