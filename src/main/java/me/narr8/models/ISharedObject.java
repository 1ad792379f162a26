/*
 * Supplies the type and id that identify a model when it is shared.
 */
package me.narr8.models;

public interface ISharedObject {

	public String getShareType();
	public String getId();
}
