package com.alvero.ejforum.data;

/**
 * A name and value pair, as one line "name=value" of an option list.
 */
public class OptionVO {
	public String name = null;
	public String value = null;
}
