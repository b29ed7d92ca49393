package com.ralravo.trackgps.trackgps_comun;

/**
 * Parameter order is startPos, endPos, length. Returning false stops further chunks from being
 * processed.
 */
public interface ChunkProcessor{
	/**
	 * Process a data chunk.
	 * @param startPos = position in the file of the chunk's first byte
	 * @param endPos = position in the file of the chunk's last byte
	 * @param length = length of the whole file
	 * @return true if it processed ok; false to stop processing
	 */
	public boolean processChunk(final long startPos, final long endPos,
			final long length, final byte[] data);
}
