package co.prisator.stubs.hbmx;

import co.prisator.hbmx.H264EncoderIntf;
import co.prisator.hbmx.VideoSettings;

import org.mp4parser.boxes.iso14496.part15.AvcDecoderConfigurationRecord;
import org.mp4parser.muxer.tracks.h264.parsing.model.BitstreamElement;
import org.mp4parser.muxer.tracks.h264.parsing.model.PictureParameterSet;
import org.mp4parser.muxer.tracks.h264.parsing.model.SeqParameterSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Stand-in for the software H.264 encoder of the absent library hbmx_android. Its extradata is an
 * avcC whose baseline sequence parameter set describes the settings' picture size. The coding
 * itself belongs to the media engine, so each frame comes back unchanged as its sample.
 */
final class StandInH264Encoder extends H264EncoderIntf {

    private final VideoSettings _settings;

    StandInH264Encoder(VideoSettings settings) {
        _settings = settings;
    }

    @Override
    public byte[] getExtradata() {
        // Baseline profile, level 3.0, whole macroblocks cropped to the picture size.
        SeqParameterSet sps = new SeqParameterSet();
        sps.profile_idc = 66;
        sps.level_idc = 30;
        sps.pic_order_cnt_type = 2;
        sps.num_ref_frames = 1;
        sps.frame_mbs_only_flag = true;
        sps.direct_8x8_inference_flag = true;
        int widthMbs = (_settings.getWidth() + 15) / 16;
        int heightMbs = (_settings.getHeight() + 15) / 16;
        sps.pic_width_in_mbs_minus1 = widthMbs - 1;
        sps.pic_height_in_map_units_minus1 = heightMbs - 1;
        sps.frame_cropping_flag = widthMbs * 16 != _settings.getWidth() || heightMbs * 16 != _settings.getHeight();
        sps.frame_crop_right_offset = (widthMbs * 16 - _settings.getWidth()) / 2;
        sps.frame_crop_bottom_offset = (heightMbs * 16 - _settings.getHeight()) / 2;
        PictureParameterSet pps = new PictureParameterSet();

        AvcDecoderConfigurationRecord record = new AvcDecoderConfigurationRecord();
        record.configurationVersion = 1;
        record.avcProfileIndication = sps.profile_idc;
        record.avcLevelIndication = sps.level_idc;
        record.lengthSizeMinusOne = 3;
        try {
            record.sequenceParameterSets = Collections.singletonList(nalUnit(0x67, sps));
            record.pictureParameterSets = Collections.singletonList(nalUnit(0x68, pps));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer avcC = ByteBuffer.allocate((int) record.getContentSize());
        record.getContent(avcC);
        return avcC.array();
    }

    private static ByteBuffer nalUnit(int header, BitstreamElement parameterSet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        parameterSet.write(out);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public byte[] encode(byte[] frame, boolean writeHeaders, boolean drop) {
        return frame;
    }
}
