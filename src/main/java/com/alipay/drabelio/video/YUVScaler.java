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
    // Chroma is sampled by pairs: output pair x / 2 reads source pair (int) (x / 2 * widthRatio),
    // so the offset stays on the pair's first byte.
    for (int y = 0; y < previewWidth / 2; y++) {
      for (int x = 0; x < previewHeight; x += 2) {
        // Guards the end of the output buffer when a dimension is odd.
        if(index + uvIndex >= resolution) {
          break;
        }
        int pair = width * height + (int) (y * heightRatio) * width + 2 * (int) (x / 2 * widthRatio);
        buff[index + uvIndex++] = data[pair];
        buff[index + uvIndex++] = data[pair + 1];
      }
    }
    return buff;
  }
}
