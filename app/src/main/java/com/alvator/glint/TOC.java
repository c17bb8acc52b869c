/*
 * Holds one table-of-contents node, with a title, page number, position and child nodes, and
 * serializes the subtree recursively. write emits a START byte, the UTF title, page, left, top,
 * the child count, each child in order and an END byte; read expects exactly this layout and
 * rebuilds parent links as it goes. Children are kept in a list created on first use.
 */
package com.alvator.glint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Glint table of contents entry, which can write and read itself.
 **/
public class TOC {
	/**
	 * Framing bytes around each node; read rejects a node whose first or last byte differs.
	 */
	public static final int START = 0x7e;
	public static final int END = 0x7f;
	
	public TOC() { m_Title = ""; }
	
	public TOC(TOC parent, String title, int page, int left, int top) {
		m_Parent = parent;
		m_Title = title;
		m_PageNo = page;
		m_Left = left;
		m_Top = top;
		
		// Creating a node with a parent is enough to attach it, since the constructor adds it to
		// the parent's children.
		if (m_Parent != null) m_Parent.addChild(this);
	}
	
	public String toString() { return m_Title; }
	
	public void addChild(TOC child) {
		if (m_Children == null) m_Children = new java.util.ArrayList<TOC>();
		m_Children.add(child);
	}
	
	public TOC getParent() { return m_Parent; }
	
	/**
	 * Returns an empty iterator when no child was ever added, so callers need no null check.
	 */
	public Iterator<TOC> getChildIterator() {
		if (m_Children != null)
			return m_Children.iterator();
		return new NullIterator();
	}
	
	public int getChildCount() {
		if (m_Children == null) return 0;
		return m_Children.size();
	}
	
	public String getTitle() { return m_Title; }
	
	public int getPageNo() { return m_PageNo; }
	
	public int getLeft() { return m_Left; }
	
	public int getTop() { return m_Top; }
	
	public void write(DataOutputStream out) throws IOException {
		out.write(START);
		out.writeUTF(m_Title);
		out.writeInt(m_PageNo);
		out.writeInt(m_Left);
		out.writeInt(m_Top);
		out.writeInt(getChildCount());
		
		Iterator<TOC> it = getChildIterator();
		while (it.hasNext()) it.next().write(out);
		out.write(END);
	}
	
	public void read(DataInputStream in) throws IOException {
		// in.read() returns -1 at end of stream, which never equals START, so an empty stream
		// fails here.
		if (in.read() != START)
			throw new IOException("Bad start marker");
		m_Title = in.readUTF();
		m_PageNo = in.readInt();
		m_Left = in.readInt();
		m_Top = in.readInt();
		int children = in.readInt();
		for (int i = 0; i < children; i++) {
			TOC child = new TOC();
			child.read(in);
			// Children are built with the no-arg constructor, so the parent link is set here.
			child.m_Parent = this;
			addChild(child);
		}
		if (in.read() != END)
			throw new IOException("Bad end marker");
	}
	
	/**
	 * Empty iterator for childless nodes: hasNext is always false and next always throws.
	 */
	private static class NullIterator implements Iterator<TOC> {
		public boolean hasNext() { return false; }
		
		public TOC next() throws java.util.NoSuchElementException { throw new java.util.NoSuchElementException(); }
		
		public void remove() {}
	}
	
	private TOC m_Parent;
	private String m_Title;
	private int m_PageNo;
	private int m_Left;
	private int m_Top;
	private java.util.List<TOC> m_Children;
}
