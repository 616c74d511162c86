// Stand-in for Play services vision's CameraSource. There is no camera here: its frames are the
// picture file named by the system property "vision.camera.picture", read again every 200 ms
// while the source runs, and each goes to the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

    private final Detector<?> detector;
    private volatile Thread frames;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * The holder is unused in this stub; Play services draws the camera preview into it.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        String path = System.getProperty("vision.camera.picture");
        if (path == null) {
            throw new IOException("No camera: the property vision.camera.picture names no picture");
        }
        final File picture = new File(path);
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (frames == Thread.currentThread()) {
                    try {
                        BufferedImage image = ImageIO.read(picture);
                        if (image != null) {
                            int width = image.getWidth(), height = image.getHeight();
                            detector.receiveFrame(width, height, image.getRGB(0, 0, width, height, null, 0, width));
                        }
                        Thread.sleep(200);
                    } catch (IOException | InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera-source");
        frames = thread;
        thread.start();
        return this;
    }

    public void stop() {
        frames = null;
    }

    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * Ignored in this stub; Play services' builder asks the camera for this preview size.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
