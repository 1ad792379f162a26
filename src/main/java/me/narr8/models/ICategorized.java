/*
 * Lets a model report whether it belongs to a category, given either the category's id or the
 * category object.
 */
package me.narr8.models;

public interface ICategorized {

	public boolean includedInCategory(Integer categotyId);
	
	public boolean includedInCategory(Category category);
	
}
