// Stand-in for Google Play services' com.google.android.gms.vision.Frame: one camera image, NV21
// (or another planar YUV format) with its luminance plane first.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private ByteBuffer data;
    private final Metadata metadata = new Metadata();

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width, height, format;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFormat() {
            return format;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * Play services throws IllegalArgumentException for a buffer smaller than width times
         * height or an unsupported format; this stub checks neither.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
