/*
 * Numbers font names in the order added and writes them as an RTF fonttbl group.
 */
package com.alvator.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public
class FontTable extends RTFChunk{
	
	public
	int addFont(String name) {
		// Adding the same name twice gives two numbers. Each number is the one written as fN.
		int x = m_Fonts.size();
		m_Fonts.add(name);
		return x;
	}
	@Override
	public
	void write(RTFWriter pw) throws IOException{
		pw.push();
		pw.command("fonttbl");
		int i = 0;
		Iterator<String> it = m_Fonts.iterator();
		while (it.hasNext()) {
			String nm = it.next();
			pw.push();
			pw.command("f"+i);
			pw.text(nm+";");
			pw.pop();
			++i;
		}
		pw.pop();
	}
	private
	List<String> m_Fonts = new ArrayList<String>();
}
