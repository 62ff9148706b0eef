package com.norbeno.utility;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * The file endings that GetFileView lists, handed to it as the "fileType" extra.
 */
public class IconItemList implements Serializable {
	private final String[] items;

	public IconItemList(String[] items) {
		this.items = items;
	}

	public final List getItems() {
		return Arrays.asList(items);
	}
}
