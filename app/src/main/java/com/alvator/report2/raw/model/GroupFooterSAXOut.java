package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a GroupFooter as a "group-footer" element: attributes, then inner content, then children.
 */
public class GroupFooterSAXOut extends ChunkSAXOut
{
	public GroupFooterSAXOut()
		{
	}

	public String getTagName()
	{
		return "group-footer";
	}

	public void output(ISAXOut dh, IBean src)
	{
		GroupFooter var = (GroupFooter)src;
		 AttributesImpl atts = new AttributesImpl();

		 //any attributes we have, we put them out into an attribute
		 //list.  We may have none -- thats ok.
		 buildAttributes(var, atts);
		 //now we start our tag with the bean's tag name
		 dh.startElement(src.getTagName(), atts);

		 //here we output our own inner part, if we have any
		 outputChild(dh, var);
		 //here we output any children this class can have
		 outputChildren(dh, var);

		 //now we end our element we started above
		 //we do this by simply writing the tag name again
		 dh.endElement( src.getTagName());
	 }
	/**
	 * Same as output but under a caller-chosen tag, for use where the element is nested under
	 * another name.
	 */
	public void output(ISAXOut dh, IBean src, String tagName)
	{
		GroupFooter var = (GroupFooter)src;
		 AttributesImpl atts = new AttributesImpl();

		 //any attributes we have, we put them out into an attribute
		 //list.  We may have none -- thats ok.
		 buildAttributes(var, atts);
		 //now we start our tag with the given tag name
		 dh.startElement(tagName, atts);

		 //here we output our own inner part, if we have any
		 outputChild(dh, var);
		 //here we output any children this class can have
		 outputChildren(dh, var);

		 //now we end our element we started above
		 //we do this by simply writing the tag name again
		 dh.endElement( tagName);
	 }
		
	public void buildAttributes(GroupFooter var, AttributesImpl atts)
	{

		String name = "keep-with-next";
		// Reads the local value, not isKeepWithNext, so only an explicitly set value is written
		// and an unset one stays inherited on reload.
		Boolean bval = (Boolean) var.getLocalPropertyValue(GroupFooter.getIndexOffset() + 1 - 1);
	 	if(bval != null)
		{
		    atts.addAttribute( "", name, name, "CDATA",
								bval.booleanValue() ? "Yes"
														: "No");
		}

		name = "table-of-contents";
	         // Always written, since table-of-contents is a plain boolean with no style default.
	         atts.addAttribute( "", name, name, "CDATA",
			                 var.isTableOfContents() ? "Yes"
				                                 : "No");

		// Superclass attributes follow own ones in the attribute list.
		super.buildAttributes(var, atts);

	}//buildAttributes

    //we write out our special data
	public void outputChild(ISAXOut dh, GroupFooter var)
    {
	super.outputChild(dh, var);
	}//outputChild

	public void outputChildren(ISAXOut dh, GroupFooter var)
	{
		super.outputChildren(dh, var);

	}//outputChildren

}//end GroupFooterSAXOut..
