package com.wj.market.entity;

/**
 * push_message 表的一行：已推送消息的id和推送时间(毫秒)
 */
public class PushDBDTO {
	private String id;
	private String messageId;
	/**
	 * "0" when unset: callers parse it with Long.valueOf, also on an empty table.
	 */
	private String messageTime = "0";

	public PushDBDTO() {
	}

	public PushDBDTO(String id, String messageId, String messageTime) {
		this.id = id;
		this.messageId = messageId;
		this.messageTime = messageTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(String messageTime) {
		this.messageTime = messageTime;
	}
}
