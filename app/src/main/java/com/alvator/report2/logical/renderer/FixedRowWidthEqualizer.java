package com.alvator.report2.logical.renderer;

import java.util.Iterator;

/**
* Gives every level of the text tree the same fixed width.
* 
*/
class FixedRowWidthEqualizer implements WidthEqualizer {

	public FixedRowWidthEqualizer(TextTree tree, int cellWidth) {
		m_Width = cellWidth;
		m_TotalDepth = tree.getDepth();
		
		applyWidths(tree.getRoot(), m_Width, 0);
	}
	
	public int[] getWidths() {
		// One width per level from 0 to the deepest level reached; a depth of 2 gives three
		// entries.
		int[] widths = new int[m_Depth + 1];
		
		for (int x = 0; x < widths.length; x++) {
			widths[x] = m_Width;
		}
		
		if (m_BlankRoot) {
			// A blank root takes no width, so its column collapses.
			widths[0] = 0;
		}
		
		return widths;
	}
	
	/**
	* Nodes with children get a single width; nodes without children are
	* widened to span the remaining levels, so their text occupies the rest
	* of the row.
	* 
	*/
	private void applyWidths(TextTree.TextEx node, int width, int depth) {
		if (m_Depth < depth) m_Depth = depth;
		
		// Only the level-0 node can be a blank root; blank nodes deeper down are still sized.
		if (!node.hasText() && depth <= 0) { //blank root level
			m_BlankRoot = true;
		} else {
			if (node.hasChildren()) {
				node.setWidth(width);
			} else if (depth < m_TotalDepth) {
				// A leaf spans the remaining levels; with width 100, total depth 3 and depth 1 it
				// gets 200.
				node.setWidth(width * ( m_TotalDepth - depth ));
			}
		}
		
		for (Iterator it = node.getChildIterator(); it.hasNext();) {
			applyWidths((TextTree.TextEx)it.next(), width, depth + 1);
		}
	}

	private int m_Width;
	private int m_TotalDepth;
	private int m_Depth;
	
	private boolean m_BlankRoot = false; //blank root level
}
