package com.alvator.awt;

/**
 * Marks classes that lay text out with the alignment codes 1 (left), 2 (right), other (centre).
 */
public interface Alignment
{
}
