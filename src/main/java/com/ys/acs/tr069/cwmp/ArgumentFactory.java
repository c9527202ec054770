/*
 * Creates a new, empty argument element with the given name.
 */
package com.ys.acs.tr069.cwmp;

import com.ys.acs.tr069.MessageArgument;

public class ArgumentFactory {

	public MessageArgument createMessageArgument(String name) {
		return new MessageArgument(name);
	}
}
