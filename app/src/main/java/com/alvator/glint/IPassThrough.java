package com.alvator.glint;

/**
 * Lets a client write raw bytes labelled with a mime type straight to the output.
 */
public interface IPassThrough {
    /**
     * This interface is to allow certain clients to just
     * put some arbitrary data right into the output stream -
     * bypassing any chunking, compression, or encoding that may
     * normally happen.  This is useful for complex binary formatted
     * resources that we don't actually want to know anything about.
     */
    public void passThrough(String mime, byte[] bites);

}
