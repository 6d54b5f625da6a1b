/*
 * Abstract receiver for one result object, with an optional context stored for subclasses;
 * DoCallback is the only method that implementers have to supply.
 */
package me.selrorel.unityplugin;

import android.content.Context;

public abstract class CallBackReceiverBase {
	private Context CurrentContext;

	public void setContext(Context context) {
		CurrentContext = context;
	}

	public Context getContext() {
		return CurrentContext;
	}

	public CallBackReceiverBase(Context context) {
		setContext(context);
	}

	public CallBackReceiverBase() {

	}

	public abstract void DoCallback(Object obj);

}
