/*
 * Holds one user's data for a chat list: fixed identity and profile fields, plus a mutable last
 * message, avatar path, read and unread counters and a block state.
 */
package com.welnerex.myvo_chat;

public class UsersItem {
	public final int id;
	public final int sex;
	public final String name;
	public final int age;
	public ChatMessage lastMessage;
	/**
	 * Block-state codes 0, 1 and 2.
	 */
	static final int unblocked = 0;
	static final int blockedByMe = 1;
	static final int blockedByFriend = 2;
	public String user_avatar_path;
	public long lastReadedMessageId;
	public int unReadedMessages;
	public int user_blocked;

    public UsersItem(int id, String name, int age, int sex, ChatMessage lastMessage, String user_avatar_path, int unReadedMessages, int user_blocked) {
        this.id = id;
    	this.sex = sex;
    	this.name = name;
    	this.age = age;
    	this.lastMessage = lastMessage;
    	this.user_avatar_path = user_avatar_path;
    	this.unReadedMessages = unReadedMessages;
    	this.user_blocked = user_blocked;
    }

}
