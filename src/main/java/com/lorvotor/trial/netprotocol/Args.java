/*
 * Abstract serializable base for argument types; isEmpty reports false unless a subclass overrides
 * it.
 */
package com.lorvotor.trial.netprotocol;

import java.io.Serializable;

public abstract class Args implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public boolean isEmpty() {
	    boolean empty = false;
	    
	    return empty;
	}
}
