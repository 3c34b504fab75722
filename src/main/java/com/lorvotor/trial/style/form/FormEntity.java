/*
 * Page-level form holding a caption and an ordered list of StyleForm sections, which callers read
 * by position.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.Args;

import java.io.Serializable;
import java.util.ArrayList;

public class FormEntity extends Args implements Serializable
{
	private static final long serialVersionUID = 1426347038396209203L;
	
	public String Name;
	public String ID;
	public String Caption;
	public ArrayList<StyleForm> Items;
	
	/**
	 * Null-safe lookup: with 3 items, index 3 or -1 returns null instead of throwing, and so do a
	 * null or empty Items.
	 */
	public StyleForm getStyleForm(int index){
		if(Items == null || Items.isEmpty() || index < 0 || index >= Items.size())return null;
		return Items.get(index);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null)return false;
		if(obj == this)return true;
		if(!(obj instanceof FormEntity))return false;
		FormEntity f = (FormEntity)obj;
		// Two forms count as equal when their toString() texts match.
		return (toString().equals(f.toString()));
	}
}
