/*
 * A KeyTool subclass that adds no behaviour of its own.
 */
package com.alvator.awt;

public class NullKeyTool extends KeyTool {}
