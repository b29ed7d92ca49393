package com.ralravo.trackgps.trackgps_comun;

/**
 * Parameter order is current_segment, segment_size, total_segments. Returning false stops further
 * chunks from being processed.
 */
public interface ChunkProcessor{
	/**
	 * Process a data chunk.
	 * @param current_segment = index of the data segment that contains the actual data
	 * @param total_segments = total number of segments that the clients will send
	 * @param segment_size = length of the data block
	 * @return true if it processed ok; false to stop processing
	 */
	public boolean processChunk(final long current_segment, final long segment_size,
			final long total_segments, final byte[] data);
}
