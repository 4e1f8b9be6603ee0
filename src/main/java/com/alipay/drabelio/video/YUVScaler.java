package com.alipay.drabelio.video;

public class YUVScaler {
  private static final String TAG = "YUVScaler";

  /**
   * previewHeight is used as the target width and previewWidth as the target height; equal sizes
   * return the input array itself.
   */
  public static byte[] scaleYUV(byte[] data, int width, int height, int previewHeight, int previewWidth) {
      //如果宽高一致，不需要缩放了
    if (width == previewHeight && height == previewWidth) {
      return data;
    }

    // Y and UV planes are sampled in separate loops (nearest neighbour)
    int resolution  = previewHeight * previewWidth * 3 / 2;
    byte[] buff     = new byte[resolution];
    int index        = 0;
    // Nearest-neighbour sampling: scaling 640 wide to 320 gives a ratio of 2.0, so output x 10
    // reads source x 20.
    float widthRatio  = (width * 1.0f) / previewHeight;
    float heightRatio = (height * 1.0f) / previewWidth;
    for (int y = 0; y < previewWidth; y++) {
      for (int x = 0; x < previewHeight; x++) {
        buff[index] = data[(int) (y * heightRatio) * width + (int) (x * widthRatio)];
        index++;
      }
    }

    int uvIndex = 0;
    // Chroma rows use the full-height ratio, so when downscaling they can read beyond the source
    // chroma plane; odd ratios can also land on a V byte.
    for (int y = 0; y < previewWidth / 2; y++) {
      for (int x = 0; x < previewHeight; x += 2) {
        // Guards the end of the output buffer when a dimension is odd.
        if(index + uvIndex >= resolution) {
          break;
        }
        buff[index + uvIndex++] = data[width * height + (int) (y * heightRatio) * width + (int) (x * widthRatio)];
        buff[index + uvIndex++] = data[width * height + (int) (y * heightRatio) * width + (int) (x * widthRatio) + 1];
      }
    }
    return buff;
  }
}
