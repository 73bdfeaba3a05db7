/*
 * SAX handler that parses a category XML into CKindDTO objects. Buffered text from characters is
 * trimmed into the current object at each handled end tag, then cleared. A new CKindDTO starts at
 * each count or kind start tag and is appended when kind closes. startDocument creates a new list,
 * so getProducts returns only the latest parse's results.
 */
package com.wj.factory;

import com.wj.market.entity.CKindDTO;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_kindDTO extends DefaultHandler {
	
	private StringBuffer buffer;

	private CKindDTO m_kind;
	
	private List<CKindDTO> m_lstKind;
	
	private String m_count="0";
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		//准备一个容器用于存放多个对象
		m_lstKind = new ArrayList<CKindDTO>();
		buffer = new StringBuffer();
	}
	
	public List<CKindDTO> getProducts(){
		return m_lstKind;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The kind start replaces any object made at count, so a count element never adds an
		// entry.
		if(localName.equals("count") || localName.equals("kind")){
			m_kind = new CKindDTO();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("count")){
			m_count = buffer.toString().trim();
			buffer.setLength(0);
		}
		if(localName.equals("kind")){
			m_lstKind.add(m_kind);
		}else if(localName.equals("imgurl")){
			m_kind.setImgurl(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("title")){
			m_kind.setTitle(buffer.toString().trim());
			buffer.setLength(0);			
		}else if(localName.equals("kindid")){
			m_kind.setKindid(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("tags")){
			m_kind.setTags(buffer.toString().trim());
			buffer.setLength(0);	
		}else if(localName.equals("tagid")){
			// The tagid value is stored through setOrders.
			m_kind.setOrders(buffer.toString().trim());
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
