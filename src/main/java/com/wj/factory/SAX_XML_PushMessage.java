/*
 * SAX handler that fills one PushAppInfo from a push-message XML document. Text from characters
 * builds up in buffer, and each recognised end tag stores the trimmed text in the matching field
 * and empties the buffer. Colour elements hold comma-separated lists that are split across several
 * fields. startDocument creates a fresh PushAppInfo, so getProducts returns the result of the
 * latest parse.
 */
package com.wj.factory;

import com.wj.market.pushService.PushAppInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_PushMessage extends DefaultHandler {
	
	/**
	 * Text of elements with no branch in endElement is never cleared, so it becomes the front of
	 * the next handled element's value.
	 */
	private StringBuffer buffer;

	private PushAppInfo pushMsg;
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		pushMsg = new PushAppInfo();
		buffer = new StringBuffer();
	}
	
	/**
	 * Nothing is set up per element, since a single object is built for the whole document.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

	}
	
	public PushAppInfo getProducts(){
		return pushMsg;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("id")){
			pushMsg.setId(buffer.toString().trim());
			// softid is derived from id, so id 42 gives softid MS-42.
			pushMsg.setSoftid("MS-"+pushMsg.getId());
			buffer.setLength(0);
		}else if(localName.equals("mode")){
			pushMsg.setMode(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("titlecolor")){
			// Expects exactly two values, the title text colour and then the title background. Any
			// other count, such as "a,b,c", leaves both fields unchanged.
			String[] temp=buffer.toString().trim().split("\\,");
			if(temp!=null){
				if(temp.length==2){
					pushMsg.setTitleColor(temp[0]);
					pushMsg.setTitleBGColor(temp[1]);
				}
			}
			buffer.setLength(0);
		}else if(localName.equals("infocolor")){
			String[] temp=buffer.toString().trim().split("\\,");
			if(temp!=null){
				if(temp.length==2){
					pushMsg.setContentColor(temp[0]);
					pushMsg.setContentBGColor(temp[1]);
				}
			}
			buffer.setLength(0);
		}else if(localName.equals("bottomcolor")){
			String[] temp=buffer.toString().trim().split("\\,");
			if(temp!=null){
				// Four values map in order to left button text, right button text, right button
				// background and button zone background. Any other count is ignored.
				if(temp.length==4){
					pushMsg.setlBtnTxtColor(temp[0]);
					pushMsg.setrBtnTxtColor(temp[1]);
					pushMsg.setrBtnBGColor(temp[2]);
					pushMsg.setBtnZoneBGColor(temp[3]);
				}
			}
			buffer.setLength(0);
		}else if(localName.equals("next")){
			// The interval until the next push is stored as raw text, not parsed.
			pushMsg.setNextPushSpace(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("imgurl")){
			pushMsg.setImgurl(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("title")){
			pushMsg.setTitle(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("info")){
			pushMsg.setInfo(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("dlurl")){
			pushMsg.setDlurl(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("sysver")){
			pushMsg.setSysver(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("pname")){
			pushMsg.setPname(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("vercode")){
			pushMsg.setVercode(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("size")){
			pushMsg.setSize(buffer.toString().trim());
			buffer.setLength(0);			
		}else if(localName.equals("version")){
			pushMsg.setVersion(buffer.toString().trim());
			buffer.setLength(0);	
		}else if(localName.equals("updateTitle")){
			pushMsg.setUpdateTitle(buffer.toString().trim());
			buffer.setLength(0);
		}else if(localName.equals("updateInfo")){
			pushMsg.setUpdateInfo(buffer.toString().trim());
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
