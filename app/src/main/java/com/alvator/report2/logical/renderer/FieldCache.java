package com.alvator.report2.logical.renderer;

import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.raw.model.Field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
* Cache to store field's partial renderings to avoid
* applying the same string data to the same field over
* and over again.
* 
*/
public class FieldCache {

	//----------------------------------------------------------------------
	//	Construction
	//----------------------------------------------------------------------
	
	public FieldCache() {
		
	}

	//----------------------------------------------------------------------
	//	Implementation methods
	//----------------------------------------------------------------------
	public void store(Field field, String text, List<LogicalElement> elementList) {
		
		// Text holding page-number tokens changes from page to page, so it is never stored.
		if (dontCache(text)) {
			return;
		}
		
		FieldInfo fieldinfo = m_Map.get(field);
		
		// A changed modification count means the field definition was edited, so the old entry is
		// replaced rather than added to.
		if ((fieldinfo == null) || (fieldinfo.getModificationCount() != field.getModificationCount())) {
			fieldinfo = new FieldInfo(field);
			fieldinfo.add(text, elementList);
			m_Map.put(field, fieldinfo); //new entry or modification, replace old
		} else {
			fieldinfo.add(text, elementList); //no change
		}
	}
	
	public void remove(Field field) {
		m_Map.remove(field);
	}
	
	/**
	* Gets a copy of the cached logical elements for the field, based on the text.
	* 
	*/
	public List<LogicalElement> lookup(Field field, String text) {
		
		// Page-number text is never cached, so a lookup for it always misses.
		if (dontCache(text)) {
			return null;
		}
		
		FieldInfo fieldinfo = m_Map.get(field);
		
		// A stale entry from an older field definition counts as a miss; it is replaced on the
		// next store.
		if ((fieldinfo == null) || (fieldinfo.getModificationCount() != field.getModificationCount())) {
			return null;
		}
		
		//just do a lookup on the string
		return fieldinfo.getTextList(text);
	}
	
	/**
	* Dispose of the cache at the end.
	* 
	*/
	public void dispose() {
		// After dispose the map is null, so any later store, lookup or remove throws
		// NullPointerException.
		m_Map.clear();
		
		m_Map = null;
	}
	
	//----------------------------------------------------------------------
	//	Member data
	//----------------------------------------------------------------------
	
	private Map<Field, FieldInfo> m_Map = new WeakHashMap<Field, FieldInfo>(); //Map<Field, FieldInfo> items

	//----------------------------------------------------------------------
	//	Implementation details
	//----------------------------------------------------------------------
	
	/**
	* Do not cache text with page info in it.
	* This assumes that the field definition has not been modified
	* if the text parameter has not been modified - it's not going to
	* stay in the cache if the field is modified, but it does not
	* catch all cases, buyer beware!
	* 
	*/
	protected boolean dontCache(String text) {
		// Matches only the literal tokens ${#} and ${##}; a null text throws NullPointerException.
		return (text.contains("${#}") || text.contains("${##}"));
	}
	
	private static class FieldInfo {
		private int                                 m_ModificationCount;
		/**
		 * Each field keeps at most MAX_ENTRIES distinct strings, evicted least-recently-used.
		 */
		private Map<String, List<LogicalElement>>   m_StringMap = new LRUMap(); //Map<String, List<LogicalElement>> items
		
		public FieldInfo(Field field) {
			m_ModificationCount = field.getModificationCount();
		}
		
		public void add(String text, List<LogicalElement> list) {
			// A copy is stored so later changes to the caller's elements do not alter the cache.
			m_StringMap.put(text, cloneList(list));
		}
		
		public List<LogicalElement> getTextList(String text) {
			List<LogicalElement> list = m_StringMap.get(text);
			
			if (list != null) {
				// Each hit returns fresh copies, since callers set raw and position on the
				// elements they get back.
				list = cloneList(list);
			}
			
			return list;
		}
		
		public int getModificationCount() {
			return m_ModificationCount;
		}
	}
	
	/**
	* LRU map that discards the eldest item when at max_entries.
	* 
	*/
	private static class LRUMap extends LinkedHashMap<String, List<LogicalElement>> {
		LRUMap() {
			// Access order (true) makes get() refresh an entry, so eviction drops the least
			// recently used entry, not the oldest insert.
			super(MAX_ENTRIES, 0.75f, true);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, List<LogicalElement>> item) {
			// Checked after each put, so the size never stays above MAX_ENTRIES; the eleventh
			// distinct string evicts one.
			return (size() > MAX_ENTRIES);
		}
	}
	
	private static List<LogicalElement> cloneList(List<LogicalElement> list) {
		List<LogicalElement> newlist = new ArrayList<LogicalElement>();
		
		for (LogicalElement item: list) {
			// Every cached element must be a Text; anything else throws ClassCastException.
			Text original = (Text)item;
			Text copy = new Text();
			
			copy.copyEssentialsFrom(original);
			
			newlist.add(copy);
		}
		
		return newlist;
	}
	
	private static final int MAX_ENTRIES = 10;
}
