/*
 * Stand-in for the native GIF library that ImageDecoder drives, which can't be loaded here. It
 * decodes the whole GIF at load with the JDK's ImageIO GIF reader: the frames composed onto the
 * logical screen, their delays and the loop count. appendBitmap writes the current frame's pixels
 * into the Bitmap.
 */
package com.fenreria.sdk;

import android.graphics.Bitmap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

final class NativeDecoder {

    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int width;
    private int height;
    private int loopCount = 1;
    private int index;

    /**
     * Reads len bytes of GIF from the stream.
     *
     * @return 0 when decoded, 2 when the input is not a GIF that can be read
     */
    int load(InputStream stream, int len) {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(stream.readNBytes(len)))) {
            reader.setInput(input);
            IIOMetadataNode screen = (IIOMetadataNode) reader.getStreamMetadata()
                    .getAsTree("javax_imageio_gif_stream_1.0");
            IIOMetadataNode descriptor = (IIOMetadataNode) screen.getElementsByTagName("LogicalScreenDescriptor").item(0);
            width = Integer.parseInt(descriptor.getAttribute("logicalScreenWidth"));
            height = Integer.parseInt(descriptor.getAttribute("logicalScreenHeight"));
            // Counting the images first rejects a broken body before its screen size is allocated.
            int count = reader.getNumImages(true);
            if (count == 0) {
                return 2;
            }
            int[] canvas = new int[width * height];
            for (int i = 0; i < count; i++) {
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                int left = 0;
                int top = 0;
                int delay = 0;
                String disposal = "none";
                for (Node node = tree.getFirstChild(); node != null; node = node.getNextSibling()) {
                    NamedNodeMap attributes = node.getAttributes();
                    if (node.getNodeName().equals("ImageDescriptor")) {
                        left = Integer.parseInt(attributes.getNamedItem("imageLeftPosition").getNodeValue());
                        top = Integer.parseInt(attributes.getNamedItem("imageTopPosition").getNodeValue());
                    } else if (node.getNodeName().equals("GraphicControlExtension")) {
                        delay = Integer.parseInt(attributes.getNamedItem("delayTime").getNodeValue()) * 10;
                        disposal = attributes.getNamedItem("disposalMethod").getNodeValue();
                    } else if (node.getNodeName().equals("ApplicationExtensions")) {
                        loopCount = readLoopCount(node);
                    }
                }
                int[] previous = canvas.clone();
                BufferedImage image = reader.read(i);
                for (int y = 0; y < image.getHeight() && top + y < height; y++) {
                    for (int x = 0; x < image.getWidth() && left + x < width; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) {
                            canvas[(top + y) * width + left + x] = argb;
                        }
                    }
                }
                frames.add(canvas.clone());
                // Browsers show frames of under 20 ms for 100 ms.
                delays.add(delay < 20 ? 100 : delay);
                if (disposal.equals("restoreToPrevious")) {
                    canvas = previous;
                } else if (disposal.equals("restoreToBackgroundColor")) {
                    for (int y = top; y < Math.min(top + image.getHeight(), height); y++) {
                        for (int x = left; x < Math.min(left + image.getWidth(), width); x++) {
                            canvas[y * width + x] = 0;
                        }
                    }
                }
            }
            return frames.isEmpty() ? 2 : 0;
        } catch (IOException | RuntimeException e) {
            return 2;
        } finally {
            reader.dispose();
        }
    }

    /** The loop count of a NETSCAPE2.0 extension, 0 meaning forever. */
    private static int readLoopCount(Node extensions) {
        for (Node node = extensions.getFirstChild(); node != null; node = node.getNextSibling()) {
            IIOMetadataNode extension = (IIOMetadataNode) node;
            byte[] data = (byte[]) extension.getUserObject();
            if ("NETSCAPE".equals(extension.getAttribute("applicationID")) && data != null && data.length >= 3) {
                return (data[1] & 0xff) | (data[2] & 0xff) << 8;
            }
        }
        return 1;
    }

    int getFrameCount() {
        return frames.size();
    }

    /** Writes the current frame into the bitmap, which must be width x height. */
    void appendBitmap(Bitmap bitmap) {
        bitmap.setPixels(frames.get(index), 0, width, 0, 0, width, height);
    }

    /** Moves on to the next frame, back to the first after the last. */
    void finishFrame() {
        advance();
    }

    /** The time, in milliseconds, at which the frame starts. */
    long getFrameTimestamp(int frame) {
        long timestamp = 0;
        for (int i = 0; i < frame && i < delays.size(); i++) {
            timestamp += delays.get(i);
        }
        return timestamp;
    }

    void setFrameIndex(int frame) {
        index = frame;
    }

    int getFrameIndex() {
        return index;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getLoopCount() {
        return loopCount;
    }

    /** The delay of the current frame in milliseconds. */
    int getFrameDelay() {
        return delays.get(index);
    }

    int getDuration() {
        return (int) getFrameTimestamp(frames.size());
    }

    /** How many frames there are to show in one loop. */
    int getFrameLimit() {
        return frames.size();
    }

    boolean isAnimated() {
        return frames.size() > 1;
    }

    void advance() {
        index = (index + 1) % frames.size();
    }

    void release() {
        frames.clear();
        delays.clear();
    }
}
