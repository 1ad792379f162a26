/*
 * Holds one name/value pair for Signer and orders pairs so that the joined text comes out the same
 * whatever order the pairs arrived in.
 */
package com.elravo.fzmobile.fzsecurity;

/**
 * One signed parameter; params sort by name, then by value.
 */
public class SignatureParam implements Comparable<SignatureParam> {

	private final String name;
	private final String value;

	public SignatureParam(String name, String value) {
		// Both parts become empty rather than null, so compareTo and Signer's joining never meet a
		// null.
		this.name = name != null ? name : "";
		this.value = value != null ? value : "";
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(SignatureParam other) {
		int byName = name.compareTo(other.name);
		return byName != 0 ? byName : value.compareTo(other.value);
	}
}
