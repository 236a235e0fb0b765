package com.galletor.webviewtest;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

public class SoftwareMediaCodecSelector implements MediaCodecSelector {
        @Override
        public MediaCodecInfo getDecoderInfo(
                String mimeType, boolean requiresSecureDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            for (MediaCodecInfo decoderInfo :
                    MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder)) {
                if (decoderInfo.name.startsWith("OMX.google.")) {
                    return decoderInfo; //Return software decoder
                }
            }
            return null;
        }

        @Override
        public MediaCodecInfo getPassthroughDecoderInfo()
                throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getPassthroughDecoderInfo();
        }
    }
