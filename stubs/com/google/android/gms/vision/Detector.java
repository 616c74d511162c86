// Stand-in for Play services vision's Detector (com.google.android.gms:play-services-vision, not
// served here): it turns each camera frame into detections and hands them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * Finds what this detector looks for in a frame of ARGB pixels.
     */
    protected abstract SparseArray<T> detect(int width, int height, int[] pixels);

    void receiveFrame(int width, int height, int[] pixels) {
        SparseArray<T> found = detect(width, height, pixels);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(found));
        }
    }

    void release() {
        if (processor != null) {
            processor.release();
        }
    }
}
