/*
 * A plain View subclass whose one- and two-argument constructors pass null attributes and default
 * style 0 through to the three-argument constructor.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 提供基础的View构造方法
 * 
 */
public class SuperView extends View {

	public SuperView(Context context) {
		this(context, (AttributeSet) null);
	}

	public SuperView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SuperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
