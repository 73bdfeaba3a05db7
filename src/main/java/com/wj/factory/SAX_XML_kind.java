/*
 * SAX handler that parses a category XML into a list of Ckind objects. Text gathers in buffer, and
 * each handled end tag writes the trimmed text into the current Ckind. A new Ckind starts at each
 * count or kind start tag and is added to the list when kind ends. Elements named kingcount and
 * kingid supply the count and the ID. getProducts returns the list from the latest parse.
 */
package com.wj.factory;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_kind extends DefaultHandler {

	private StringBuffer buffer;

	private Ckind m_kind;
	
	private List<Ckind> m_lstKind;
	
	private String m_count="0";
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		//准备一个容器用于存放多个对象
		m_lstKind = new ArrayList<Ckind>();
		buffer = new StringBuffer();
	}
	
	public List<Ckind> getProducts(){
		return m_lstKind;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A count start also creates a Ckind, but the next kind start replaces it, so only kind
		// objects reach the list.
		if(localName.equals("count") || localName.equals("kind")){
			m_kind = new Ckind();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// This check sits outside the else-if chain, so a count end never reaches the field
		// branches below.
		if(localName.equals("count")){
			m_count = buffer.toString().trim();
			buffer.setLength(0);
		}
		if(localName.equals("kind")){
			m_lstKind.add(m_kind);
		}else if(localName.equals("imgurl")){
			m_kind.setIcoUrl(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("title")){
			m_kind.setName(buffer.toString().trim());
			buffer.setLength(0);			
		}else if(localName.equals("kingcount")){
			m_kind.setCount(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("kingid")){
			m_kind.setID(buffer.toString().trim());
			buffer.setLength(0);		
		}else if(localName.equals("info")){
			m_kind.setInfo(buffer.toString().trim());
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
