/*
 * Extends iText's DefaultFontMapper so TrueType collection entries register under one main name
 * with identity encoding, null encodings read back as empty strings, and a font-to-encoding map is
 * applied once until setPDFEncodingMapped(false) re-arms it.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.lowagie.text.pdf.DefaultFontMapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PDFReportFontMapper extends DefaultFontMapper implements Cloneable
{
	private boolean m_bMap;
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * The first row whose third field is "1033" supplies the main name from its fourth field, else
	 * the first row does, so at least one row is needed; every row's name, the main one included,
	 * is aliased to it.
	 */
	protected void insertTTCNames(String[][] tableNameIds, String ttcPath){
	      String main = null;
	      for (int k = 0; k < tableNameIds.length; ++k) {
	      	String[] tableNameId = tableNameIds[k];
	         if (tableNameId[2].equals("1033")) {
	             main = tableNameId[3];
	             break;
	         }
	      }
	      if (main == null)
	          main = tableNameIds[0][3];
	      
	      DefaultFontMapper.BaseFontParameters p = new BaseFontParameters(ttcPath);
	      Map<String, BaseFontParameters> mapper_ = getMapper();
	      mapper_.put(main, p);
	      for (int k = 0; k < tableNameIds.length; ++k) {
	    	  Map<String, String> aliases = getAliases();
	          aliases.put(tableNameIds[k][3], main);
	      }
	      // Setting the encoding after the put still takes effect because the map holds this same
	      // object.
	      p.encoding = com.lowagie.text.pdf.BaseFont.IDENTITY_H;
	}
	
	public Set<String> getTTCList(){
		return m_TTCList;
	}
	
	
    public BaseFontParameters getBaseFontParameters(String name) {
    	// The empty string is written into the stored parameter object, so it persists for later
    	// lookups.
    	BaseFontParameters p= super.getBaseFontParameters(name);
    	if(p!=null)
	    	if(p.encoding==null)
	    		p.encoding="";
    	return p;
    }
    
    /**
	 * 设置PDF字体的编码。
	 * @param fontEncoding  Font to encoding of the pair map
	 */
    public synchronized void mapFontEncoding(Map<String, String> fontEncoding)
    {
    	if( m_bMap )
    		return;
    	Iterator<Entry<String, String>> iter = fontEncoding.entrySet().iterator();
    	while( iter.hasNext() )
    	{
    		Entry<String, String> entry = iter.next();
    		String fontName  = entry.getKey();
			String encode = entry.getValue();
			// A null encoding becomes "", and fonts the mapper does not know are skipped.
			if( encode==null )
				encode = "";
			BaseFontParameters p= this.getBaseFontParameters(fontName);
			m_Log.debug("map font encoding info, Font name:"+fontName+", encode:"+encode);
			if( p!=null )
				p.encoding = encode;
    	}
    	m_bMap = true;
    }
    
    public void setPDFEncodingMapped(boolean bMapped)
    {
    	m_bMap = bMapped;
    }
    
    protected final Set<String> m_TTCList = new HashSet<String>();
    
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PDFReportFontMapper.class);
}
