/*
 * Holds constants shared by the SDK and the game that embeds it; each Location gives the path that
 * FzView appends to the stored SDK host when it opens that page.
 */
package com.elravo.fzmobile;

/**
 * Values shared by the GI center SDK and the game that embeds it.
 */
public final class Constants {

	private Constants() {}

	/**
	 * Pages of the GI center panel that the game can open; each one is a path on the SDK host.
	 */
	public enum Location {
		/** The panel's start page. */
		PAGE_EMPTY("");

		private final String path;

		Location(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}
	}
}
