package com.norbeno.Selfie;

final class ButtonMapping {
	String[] parts = null;

	final void parse(String text) {
	}

	final String toText() {
		return "";
	}

	final int size() {
		return 0;
	}

	final int getLimit(int step) {
		return 0;
	}

	final void setLimit(int step, int limit) {
	}

	final boolean isFlagSet(int step) {
		return false;
	}

	final void removeLastCode(int step) {
	}

	static boolean isValid(String text) {
		return false;
	}

	final void buildFromText() {
	}
}
