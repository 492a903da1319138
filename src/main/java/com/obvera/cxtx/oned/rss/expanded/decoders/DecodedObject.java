package com.obvera.cxtx.oned.rss.expanded.decoders;

/**
 * <p>Encapsulates a block of decoded from an expanded EAN-128 symbology 
 * barcode. </p>
 * 
 */
abstract class DecodedObject {

	private final int newPosition;

	/**
	 * Records the position in the source just past this decoded block.
	 */
	DecodedObject(int newPosition) {
		this.newPosition = newPosition;
	}

	int getNewPosition() {
		return this.newPosition;
	}

}
