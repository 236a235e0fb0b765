package com.galletor.webviewtest;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.H264Reader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * Parses an H.264 Annex B stream into samples through ExoPlayer's H264Reader.
 */
class CustomH264Reader {
    private final H264Reader reader;

    CustomH264Reader(CustomSeiReader seiReader, boolean allowNonIdrKeyframes, boolean detectAccessUnits) {
        reader = new H264Reader(seiReader.reader, allowNonIdrKeyframes, detectAccessUnits);
    }

    void createTracks(ExtractorOutput output, TsPayloadReader.TrackIdGenerator idGenerator) {
        reader.createTracks(output, idGenerator);
    }

    /**
     * Starts a packet with the given timestamp; a data-aligned packet begins on a NAL unit.
     */
    void packetStarted(long timeUs, boolean dataAlignmentIndicator) {
        reader.packetStarted(timeUs, dataAlignmentIndicator ? TsPayloadReader.FLAG_DATA_ALIGNMENT_INDICATOR : 0);
    }

    void consume(ParsableByteArray data) {
        reader.consume(data);
    }

    void seek() {
        reader.seek();
    }
}
