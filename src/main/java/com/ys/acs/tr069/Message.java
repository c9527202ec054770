package com.ys.acs.tr069;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One CWMP message: the RPC name and the cwmp:ID of its envelope header. A message that the ACS
 * creates gets a fresh ID; a parsed one takes the ID that the device sent.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	private final String name;
	private String id;

	public Message(String name) {
		this.name = name;
		this.id = "ID:" + counter.incrementAndGet();
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return name + "[" + id + "]";
	}
}
