/*
 * Declares a getter and setter for whether an object is editable.
 */
package com.melverex.client.activity;

public interface Editable {

	public abstract boolean isEditable();

	public abstract void setEditable(boolean editable);

}
