/*
 * Declares an empty class with no fields or methods.
 */
package com.alvator.opc.docprocessor;

public class RESTResourceLoader {
}
