/*
 * Serializable pair of image strings, one big and one small.
 */
package com.lorvotor.trial.netprotocol;

import java.io.Serializable;

public class PictureItem implements Serializable {
	public String BigImg;
	public String SmallImg;
}
