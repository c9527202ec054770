package com.ys.acs.tr069;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element of a CWMP body: its name, its text and its child elements, in order. Attribute
 * names carry their prefix, e.g. "xsi:type".
 */
public class MessageArgument implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private String value;
	private final List<MessageArgument> children = new ArrayList<>();
	private final Map<String, String> attributes = new LinkedHashMap<>();

	public MessageArgument(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The first child with this name, or null.
	 */
	public MessageArgument getChild(String name) {
		for (MessageArgument child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	public Iterator<MessageArgument> childIterator() {
		return children.iterator();
	}

	public MessageArgument addMessageArgument(MessageArgument argument) {
		children.add(argument);
		return argument;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public MessageArgument setAttribute(String name, String value) {
		attributes.put(name, value);
		return this;
	}
}
