/*
 * SAX handler that parses an app-list XML into CSoft objects, each tagged with a locally stored
 * download id. characters appends text to buffer, and handled end tags copy the trimmed text into
 * the current CSoft and clear the buffer. simPic, pl, abet and argue are read only to clear it.
 * When kind closes, the app's softid is looked up through MarketDownloadIDDAO before the item is
 * added. startDocument fetches the DAO and makes a new list, so it must run before any end tag.
 */
package com.wj.factory;

import com.wj.db.MarketDownloadIDDAO;
import com.wj.market.MarketApplication;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_list_info extends DefaultHandler {
	
	private StringBuffer buffer;

	private CSoft m_soft;
	
	private List<CSoft> m_lstSoft;
	
	private String m_count="0";
	
	/**
	 * Singleton used to build a download URL from a softid.
	 */
	private CTools m_tools=CTools.getInstance();
	
	private MarketDownloadIDDAO downloadIdDAO;
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		//准备一个容器用于存放多个对象
		m_lstSoft = new ArrayList<CSoft>();
		// The DAO comes from the application-wide context, so the parse needs the application to
		// be running.
		downloadIdDAO = MarketDownloadIDDAO.getInstance(MarketApplication.getMarketApplicationContext());
		buffer = new StringBuffer();
	}
	
	public List<CSoft> getProducts(){
		return m_lstSoft;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("count") || localName.equals("kind")){
			m_soft = new CSoft();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("count")){
			m_count = buffer.toString().trim();
			buffer.setLength(0);
		}else if(localName.equals("simPic")){
			buffer.setLength(0);
		}
		if(localName.equals("kind")){
			//查询并附加一个下载id
			m_soft.setDownloadId(downloadIdDAO.getDownloadIdBySoftId(m_soft.getSoftID()));
			m_lstSoft.add(m_soft);
			if(m_count!="")
				m_soft.setCount(m_count);
		}else if(localName.equals("imgurl")){
			m_soft.setIcoUrl(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("title")){
			m_soft.setTitle(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("pl")){
			buffer.setLength(0);
		}else if(localName.equals("size")){
			m_soft.setSize(buffer.toString().trim());
			buffer.setLength(0);			
		}else if(localName.equals("xingdeng")){
			m_soft.setGrade(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("softid")){
			m_soft.setSoftID(buffer.toString().trim());
			// A default URL is built from softid. A url element closing later in the same kind
			// overwrites it, so element order decides which URL is kept.
			m_soft.setURL(m_tools.getAppDownloadUrl(m_soft.getSoftID()));
			buffer.setLength(0);	
		}else if(localName.equals("softVersion")){
			m_soft.setVer(buffer.toString().trim());
			buffer.setLength(0);	
		}else if(localName.equals("vercode")){
			m_soft.setVerCode(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("pname")){
			m_soft.setPackageName(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("Content")){
			m_soft.setContent(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("url")){
			// Replaces any URL derived from softid earlier in this item.
			m_soft.setURL(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("language")){
			m_soft.setLanguage(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("money")){
			m_soft.setMoney(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("system")){
			m_soft.setSystem(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("PreviewImg")){
			m_soft.setImageUrl(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("time")){
			m_soft.setTime(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("abet")){
			buffer.setLength(0);
		}else if(localName.equals("argue")){
			buffer.setLength(0);
		}else if(localName.equals("Language")){
			// Both language and Language fill the same field, so whichever closes last wins.
			m_soft.setLanguage(buffer.toString().trim());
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
