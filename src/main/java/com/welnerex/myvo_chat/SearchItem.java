package com.welnerex.myvo_chat;

/**
 * One user found by a search, as the server's users_list gives it.
 */
public class SearchItem {
	public final int id;
	public final String name;
	public final int age;
	public final int sex;

	public SearchItem(int id, String name, int age, int sex) {
		this.id = id;
		this.name = name;
		this.age = age;
		this.sex = sex;
	}
}
