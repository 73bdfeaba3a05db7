/*
 * SAX handler that turns a comment-list XML response into CComment objects. characters gathers
 * text into a shared buffer, and each recognised end tag copies the trimmed buffer into the
 * current CComment and clears it. A CComment starts at each count or CommenList start tag and is
 * added at the CommenList end tag, stamped with the last count read. Call getProducts after
 * parsing; startDocument replaces the list, so each parse starts empty.
 */
package com.wj.factory;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_Comment extends DefaultHandler {
	
	private StringBuffer buffer;

	private CComment m_Commt;
	
	private List<CComment> m_lstCommt;
	
	/**
	 * Last count text read. It stays "0" if no count element comes before a comment.
	 */
	private String m_count="0";
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		//准备一个容器用于存放多个对象
		m_lstCommt = new ArrayList<CComment>();
		buffer = new StringBuffer();
	}
	
	public List<CComment> getProducts(){
		return m_lstCommt;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("count") || localName.equals("CommenList")){
			m_Commt = new CComment();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("count")){
			m_count = buffer.toString().trim();
			buffer.setLength(0);
		}
		if(localName.equals("CommenList")){
			// The object is added before its count is set. It still receives the count because the
			// list holds the same reference.
			m_lstCommt.add(m_Commt);
			if(!m_count.equals(""))
				m_Commt.setCount(m_count);
		}else if(localName.equals("UserForm")){
			m_Commt.setUserForm(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("UserName")){
			m_Commt.setUserName(buffer.toString().trim());
			buffer.setLength(0);			
		}else if(localName.equals("Graded")){
			// The Graded text is dropped, but the buffer is still cleared so it does not run into
			// the next field.
			buffer.setLength(0);	
		}else if(localName.equals("dateandtime")){
			m_Commt.setDateandtime(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("Content")){
			m_Commt.setContent(buffer.toString().trim());
			buffer.setLength(0);
		}	
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch,start,length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
}
