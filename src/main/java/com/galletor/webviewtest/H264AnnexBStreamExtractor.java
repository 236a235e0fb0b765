package com.galletor.webviewtest;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extracts data from an H.264 bytestream.
 */
public final class H264AnnexBStreamExtractor implements Extractor
{
    /**
     * Factory for {@link H264AnnexBStreamExtractor} instances.
     */
    public static final ExtractorsFactory FACTORY = new ExtractorsFactory() {
        @Override
        public Extractor[] createExtractors() {
            return new Extractor[] { new H264AnnexBStreamExtractor() };
        }
    };

    /**
     * Creates a new {@link H264AnnexBStreamExtractor}.
     */
    public H264AnnexBStreamExtractor() { this(0); }

    /**
     * Creates a new {@link H264AnnexBStreamExtractor}.
     *
     * @param firstSampleTimestampUs The timestamp of the first sample in microseconds.
     */
    public H264AnnexBStreamExtractor(long firstSampleTimestampUs)
    {
        // The first packet uses this timestamp; later ones add to it.
        this.sampleTimestampUs = firstSampleTimestampUs;

        ArrayList<Format> muxedCaptionFormats = new ArrayList<>();

        reader = new CustomH264Reader(new CustomSeiReader(muxedCaptionFormats), false, true);
        sampleData = new ParsableByteArray(MAX_SYNC_FRAME_SIZE);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException
    {
        // Any input is accepted as an H.264 stream
        return true;
    }

    @Override
    public void init(ExtractorOutput output) {
        reader.createTracks(output, new TsPayloadReader.TrackIdGenerator(0, 1));

        output.endTracks();
        output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
    }

    /**
     * Clearing startedPacket makes the next read reuse the stored timestamp without adding elapsed
     * time.
     */
    @Override
    public void seek(long position, long timeUs) {
        startedPacket = false;
        reader.seek();
    }

    @Override
    public void release() {
        // Do nothing
    }

    private static final int MAX_SNIFF_BYTES = 8 * 1024;
    /**
     * Each read takes at most this many bytes, and the buffer is sized to match; a read is not
     * aligned to NAL units.
     */
    private static final int MAX_SYNC_FRAME_SIZE = 2786;

    private final CustomH264Reader reader;
    private final ParsableByteArray sampleData;

    private boolean startedPacket;

    private long sampleTimestampUs;
    private long lastTimeMillis;

    @Override
    public int read(ExtractorInput input, PositionHolder posHolder) throws IOException {
        // Read (rest of) the packet.
        int endOfPacket = input.read(sampleData.getData(), 0, MAX_SYNC_FRAME_SIZE);
        if (endOfPacket == C.RESULT_END_OF_INPUT) {
            return RESULT_END_OF_INPUT;
        }
        sampleData.setPosition(0);
        sampleData.setLimit(endOfPacket);

        if (!startedPacket) {
            // Pass data to the reader as if it were contiguous.
            reader.packetStarted(sampleTimestampUs, true);
            startedPacket = true;
        }
        else {
            // Advance the timestamp by the wall-clock time since the previous packet
            long diff = new Date().getTime() - lastTimeMillis;
            // Elapsed milliseconds times 750 give microseconds at 0.75 of real speed; 40 ms
            // between reads adds 30000 us.
            sampleTimestampUs += diff * 750;

            reader.packetStarted(sampleTimestampUs, true);
        }

        // Taken after the timestamp update, so the next gap includes time spent in consume.
        lastTimeMillis = new Date().getTime();

        reader.consume(sampleData);

        return RESULT_CONTINUE;
    }
}
