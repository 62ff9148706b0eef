/*
 * Passes the single extension ".fun" to the IconItemList constructor.
 */
package com.norbeno.Selfie;

import com.norbeno.utility.IconItemList;

public final class FunFileFilter extends IconItemList {

	public FunFileFilter() {

		super(new String[]{".fun"});
	}

}
