/*
 * Interns symbols by name: getSymbol returns one shared instance per name and creates it on the
 * first request. This holds until resetSymbols empties the table.
 */
package com.alvator.report2.util;

import java.util.HashMap;
import java.util.Map;

public class SymbolTable {

	public Symbol getSymbol(String name) {
		Symbol  symbol = m_SymbolTable.get(name);
		if (symbol == null) {
			symbol = new SymbolImpl(name);
			m_SymbolTable.put(name,symbol);	
		}
		return symbol;
	}
	public int  getSymbolCount(){
		return m_SymbolTable.size();
	}
	public void resetSymbols(){
		m_SymbolTable.clear();
	}
	private Map<String,Symbol> m_SymbolTable = new HashMap<String,Symbol>();

	private static class SymbolImpl implements Symbol {
		
		public SymbolImpl(String name) {
			m_Name = name;
		}
		public String getName() {
			return m_Name;
		}
		/**
		 * A SymbolImpl is equal to any Symbol with the same name, not only to other instances from
		 * this table. hashCode stays consistent with this by using the name's hash.
		 */
		public boolean equals(Object obj){
			if(obj instanceof Symbol){
				return(((Symbol)obj).getName().equals(m_Name));
			}
			return false;
		}
		public int hashCode() {
			return m_Name.hashCode();
		}
		private String  m_Name;
	}
}
