package com.galletor.webviewtest;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ts.SeiReader;

import java.util.List;

/**
 * Reads the SEI messages of the H.264 stream through ExoPlayer's SeiReader.
 */
class CustomSeiReader {
    final SeiReader reader;

    CustomSeiReader(List<Format> closedCaptionFormats) {
        reader = new SeiReader(closedCaptionFormats);
    }
}
