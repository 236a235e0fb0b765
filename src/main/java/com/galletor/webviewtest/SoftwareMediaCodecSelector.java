/*
 * Narrows decoder choice to at most one codec: of the decoders the library reports for the
 * requested MIME type, secure and tunneling flags, only the first whose name starts with
 * "OMX.google." is offered, so players built with this selector use that codec alone or fail to
 * find one.
 */
package com.galletor.webviewtest;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.Collections;
import java.util.List;

public class SoftwareMediaCodecSelector implements MediaCodecSelector {
        @Override
        public List<MediaCodecInfo> getDecoderInfos(
                String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            for (MediaCodecInfo decoderInfo :
                    MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)) {
                // The list is scanned in the order the library returns it, so with several
                // matching names only the earliest is used.
                if (decoderInfo.name.startsWith("OMX.google.")) {
                    return Collections.singletonList(decoderInfo); //Return software decoder
                }
            }
            // An empty list means no decoder matched the prefix, so nothing is offered for this
            // format.
            return Collections.emptyList();
        }
    }
