/*
 * Computes the request signature. signOrNull sorts a copy of the params, joins them into one text,
 * signs its UTF-8 bytes with the UTF-8 bytes of the secret and hex-encodes the digest. sign then
 * turns that result into a String.
 */
package com.elravo.fzmobile.fzsecurity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters with the game's consumer secret, so the server can check that the
 * request comes from the game and was not altered.
 */
public class Signer {

	private static final String ALGORITHM = "HmacSHA256";

	/**
	 * The params are sorted and joined as "name=value" pairs with '&', e.g. "a=1&b=2", and that
	 * text is signed with HMAC-SHA256 keyed by the secret. The result is lower-case hex, or the
	 * text "null" when there is no secret to sign with.
	 */
	public String sign(List<SignatureParam> params, String consumerSecret) {
		return String.valueOf(signOrNull(params, consumerSecret));
	}

	private static String signOrNull(List<SignatureParam> params, String consumerSecret) {
		if (consumerSecret == null || consumerSecret.length() == 0) {
			return null;
		}
		// Sorting a copy leaves the caller's list in its own order, and the same set of params
		// always gives the same text.
		List<SignatureParam> sorted = new ArrayList<SignatureParam>(params);
		Collections.sort(sorted);
		StringBuilder text = new StringBuilder();
		for (SignatureParam param : sorted) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(param.getName()).append('=').append(param.getValue());
		}
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(consumerSecret.getBytes("UTF-8"), ALGORITHM));
			byte[] digest = mac.doFinal(text.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xff stops a negative byte from being sign-extended, so a byte of
				// -1 prints as ff and every byte gives exactly two hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
