package com.alvator.data2;

/**
 * An interface for objects that can return a DataSchema.
 */
public interface DataDefinition
{
    /**
     * Return the name of this DataDefinition.
     */
    String getName();
    
    /**
     * Return a URI for this Data definition.
     */
    String getURI();
    
	DataSchema getSchema();
}
