/*
 * Reads a table-of-contents stream in the layout TickBuilder writes, checking the marker and
 * version before reading the root tree, and converts a TOC tree into a Swing TreeModel.
 * buildTreeModel wraps each node in a DefaultMutableTreeNode, copying the tree depth-first with
 * children kept in order.
 */
package com.alvator.glint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Reader for table of contents ticks.
 **/
public class TickReader {
	public static TOC read(InputStream in) throws IOException {
		DataInputStream din = null;
		if (in instanceof DataInputStream)
			din = (DataInputStream)in;
		else
			din = new DataInputStream(in);
			
		// Each marker byte is compared in turn; end of stream gives -1 and so fails at the first
		// missing byte.
		for (int i = 0; i < TickBuilder.MARKER.length; i++) {
			if (din.read() != TickBuilder.MARKER[i])
				throw new GlintException("Error at marker " + i);
		}
		
		byte[] version = new byte[TickBuilder.VERSION.length];
		din.readFully(version);
		// Only the third version byte is compared; a file whose third byte is greater than the
		// builder's is rejected.
		if (version[2] > TickBuilder.VERSION[2])
			throw new GlintException("Unsupported version [" + version[0] + version[1] + '.' + version[2] + version[3]);
		
		TOC root = new TOC();
		root.read(din);
		return root;
	}
	
	public static TreeModel buildTreeModel(TOC root) throws IOException {
		// Each tree node carries its TOC as user object, whose toString returns the title.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(root);
		build(root, rootNode);
		return new DefaultTreeModel(rootNode);
	}
	
	/**
	 * Recurses into each child before moving to its next sibling, so the tree is copied
	 * depth-first.
	 */
	private static void build(TOC root, DefaultMutableTreeNode rootNode) {
		Iterator<TOC> it = root.getChildIterator();
		while (it.hasNext()) {
			TOC child = it.next();
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
			rootNode.add(childNode);
			build(child, childNode);
		}
	}
}
