/*
 * SAX handler that reads a recommendation XML into section titles and a list of CRecommendDTO
 * items. Each kind start tag begins a new item; its child end tags fill it from the text buffer,
 * and it is appended when kind closes. kindtitle and kindcount together build a map from row
 * positions to section titles. getProducts returns a list holding the title map and then the item
 * list.
 */
package com.wj.factory;

import com.wj.market.entity.CRecommendDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_RecommendDTO extends DefaultHandler {

	private StringBuffer buffer;

	private CRecommendDTO m_recommend;
	
	private String[] titles;
	
	private ArrayList<Object> allObjs=new ArrayList<Object>();
	
	private HashMap<Integer,String> kindTitles=new HashMap<Integer, String>();
	
	private ArrayList<CRecommendDTO> mlstRecommend=new ArrayList<CRecommendDTO>();

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// These collections are fields created once, so they are cleared for each new parse.
		allObjs.clear();
		kindTitles.clear();
		mlstRecommend.clear();
		buffer = new StringBuffer();
	}

	/**
	 * Both results are appended on every call, so after one parse index 0 is the map and index 1
	 * the list. A second call adds two more entries.
	 */
	public List<Object> getProducts() {
		allObjs.add(kindTitles);
		allObjs.add(mlstRecommend);
		return allObjs;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("kind")) {
			m_recommend = new CRecommendDTO();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("kindtitle")) {
			// titles must be filled before kindcount closes, because the kindcount branch indexes
			// it.
			titles = buffer.toString().trim().split("\\,");
			buffer.setLength(0);
		} else if (localName.equals("kindcount")) {
			// Each section's start position is the previous one plus count/3+1. For counts "7,4,9"
			// and titles A,B,C the map becomes {0:A, 3:B, 5:C}; the last count is not used.
			String[] rows=buffer.toString().trim().split("\\,");
			buffer.setLength(0);
			kindTitles.put(0, titles[0]);
			int lastNum=0;
			for(int i=1;i<rows.length;i++){
				lastNum=lastNum+(Integer.valueOf(rows[i-1]).intValue()/3+1);
				kindTitles.put(lastNum, titles[i]);
			}
		} else if (localName.equals("kind")) {
			this.mlstRecommend.add(m_recommend);
		} else if (localName.equals("type")) {
			m_recommend.setType(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("imgurl")) {
			m_recommend.setImgurl(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("title")) {
			m_recommend.setTitle(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("info")) {
			m_recommend.setInfo(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("pl")) {
			m_recommend.setPl(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("size")) {
			m_recommend.setSize(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("xingdeng")) {
			m_recommend.setXingdeng(buffer.toString().trim());
			buffer.setLength(0);			
		} else if (localName.equals("softid")) {
			m_recommend.setSoftid(buffer.toString().trim());
			buffer.setLength(0);
			// The download URL is derived through CTools as soon as softid closes.
			m_recommend.setUrl(CTools.getInstance().getAppDownloadUrl(m_recommend.getSoftid()));
		}else if (localName.equals("softVersion")) {
			m_recommend.setSoftVersion(buffer.toString().trim());
			buffer.setLength(0);	
		}else if(localName.equals("pname")){
			m_recommend.setPname(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("vercode")){
			m_recommend.setVercode(buffer.toString().trim());
			buffer.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

}
