// Stand-in for Google Play services' com.google.android.gms.vision.Detector (not served by Maven
// Central): hands each camera frame to the subclass's detect() and the result to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    /** Finds the items in one frame, keyed by tracking id. */
    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Called by the camera source for every preview frame; the processor gets every result, empty ones too. */
    public synchronized void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
