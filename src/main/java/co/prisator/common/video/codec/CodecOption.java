/*
 * Describes one codec choice: its name, color format and whether it encodes or decodes. It also
 * holds the profile values and config bytes it was discovered with. CodecFactory serializes
 * instances into preferences and, on the next start, compares the stored profile values with the
 * current profile to decide whether the cached choice can be reused.
 */
package co.prisator.common.video.codec;

import co.prisator.common.video.VideoQualityProfile;

import java.io.Serializable;

public class CodecOption implements Serializable {

  private byte[] _data;
  private String _name;
  private int _width;
  private int _height;
  private int _frameRate;
  private int _bitRate;
  private int _colorFormat;
  private boolean _isEncoder;

  public CodecOption(String name, int colorFormat, boolean isEncoder) {
    _name = name;
    _colorFormat = colorFormat;
    _isEncoder = isEncoder;
  }

  public byte[] getData() {
    return _data;
  }

  public void setData(byte[] data) {
    _data = data;
  }

  public String getName() {
    return _name;
  }

  public int getColorFormat() {
    return _colorFormat;
  }

  public int getWidth() {
    return _width;
  }

  public int getHeight() {
    return _height;
  }

  public int getFrameRate() {
    return _frameRate;
  }

  public int getBitRate() {
    return _bitRate;
  }

  public boolean isEncoder() {
    return _isEncoder;
  }

  public void setVideoProfile(VideoQualityProfile videoQualityProfile) {
    _width = videoQualityProfile.getVideoWidth();
    _height = videoQualityProfile.getVideoHeight();
    _frameRate = videoQualityProfile.getVideoFrameRate();
    _bitRate = videoQualityProfile.getVideoBitRate();
  }

  public void setAudioProfile(VideoQualityProfile videoQualityProfile) {
    // Audio reuses _frameRate for the sample rate, and width and height are left unchanged.
    _frameRate = videoQualityProfile.getAudioSampleRate();
    _bitRate = videoQualityProfile.getAudioBitRate();
  }

  @Override
  public String toString() {
    return _name + " color format: " + _colorFormat + " isEncoder: " + _isEncoder;
  }
}
