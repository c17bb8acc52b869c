/*
 * Collects distinct colors for an RTF color table and writes them in index order as a colortbl
 * group.
 */
package com.alvator.rtf;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public
class ColorTable extends RTFChunk {
	
	public
	int addColor(Color clr) {
		// A color equal to one already held reuses its index instead of being added again.
		int x = m_Colors.indexOf(clr);
		if (x < 0) {
			x = m_Colors.size();
			m_Colors.add(clr);
		}
		return x;
	}
	public
	Color getColor(int x) {
		return m_Colors.get(x);
	}
	@Override
	public
	void write(RTFWriter pw) throws IOException {
		pw.push();
		pw.command("colortbl");
		Iterator<Color> it = m_Colors.iterator();
		while (it.hasNext()) {
			Color clr = it.next();
			// Entry order matches the indices returned by addColor.
			pw.passThrough("\\red" + clr.getRed() +
						   "\\green" + clr.getGreen() +
						   "\\blue" + clr.getBlue() + 
						   ";");
		}
		pw.pop();
	}
	private
	List<Color> m_Colors = new ArrayList<Color>();
	
}
