package com.obvera.cxtx.oned;

/**
 * <p>Encapsulates functionality and implementation that is common to UPC and EAN families
 * of one-dimensional barcodes writers.</p>
 */
public abstract class UPCEANWriter extends OneDimensionalCodeWriter {

	protected UPCEANWriter() {
		// Passes twice the length of the shared start/end guard pattern to the base writer.
		super(UPCEANReader.START_END_PATTERN.length << 1);
	}
}
