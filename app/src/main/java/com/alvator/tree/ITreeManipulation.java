/*
 * Declares the tree edits behind a data transfer: reading a node of type T by flavor or by index,
 * checking whether an action is allowed, copying, detaching and inserting nodes.
 */
package com.alvator.tree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public interface ITreeManipulation<T> {
    DataFlavor getPreferredFlavor();
    T get(Transferable transferable) throws IOException, UnsupportedFlavorException;
    T get(int index);
    boolean isAllowed(T parent, T node, int action, int index);
    T createCopy(T node);
    void disconnect(T node);
    void add(T parent, T node, int index);
}
