/*
 * Moves camera frames through a native library: camera and overlay frames are pushed in, and
 * frames are read back as NV12 into one reused byte array and copied into a caller's ByteBuffer.
 * The Java side keeps the frame size, the timestamp of the last submitted camera frame and a
 * rotation, which is passed to native code on each read. The constructor calls init before any
 * other native method, setFrameSize reallocates the array and informs native code through
 * setNewSize, and release frees the native state.
 */
package com.lu.smartHD.sdk.camera;

import app.camera.Camera1Manager;
import app.camera.VideoFrame;

import app.log.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CameraDataProcessor implements VideoFrame {

    static {
        System.loadLibrary("native");
    }

    boolean upsideDown;
    private int frameWidth;
    private int frameHeight;
    int frameSize;
    /**
     * Reused output array of frameSize bytes; it is replaced whenever the frame size changes.
     */
    byte[] frameBuffer;
    private long frameTimestamp = 0;
    /**
     * Rotation handed to native reads, already shifted by 180 degrees while upsideDown is set.
     */
    private int rotation = 0;

    public CameraDataProcessor(int width, int height) {
        init(width, height);
        this.frameWidth = width;
        this.frameHeight = height;
        // 4:2:0 size: a full-resolution luma plane plus half as many chroma bytes, so 640x480
        // gives 307200 + 153600 = 460800 bytes.
        frameSize = width * height + width * height / 2;
        frameBuffer = new byte[frameSize];
    }

    @Override
    public void fillBuffer(ByteBuffer buffer, int frameWidth, int frameHeight) {
        this.copyFrame(frameBuffer, frameWidth, frameHeight);
        ((Buffer)buffer).position(0);
        // Copies at most the buffer's capacity, starting at position 0, so a smaller destination
        // receives a truncated frame.
        int length = Math.min(frameSize, buffer.capacity());
        buffer.put(frameBuffer, 0, length);
    }

    @Override
    public void fillNV12(ByteBuffer buffer) {
        getNV12Frame(frameBuffer, rotation);
        ((Buffer)buffer).position(0);
        // Unlike fillBuffer, the whole array is written, so the destination needs frameSize bytes
        // of room from position 0.
        buffer.put(frameBuffer);
    }

    @Override
    public long getTimestamp() {
        return this.frameTimestamp;
    }

    public synchronized void copyFrame(byte[] buffer, int width, int height) {
        // Only the width is compared, so a request that differs in height alone reads the unscaled
        // frame.
        if (width != frameWidth) {
            this.getNV12RescaledFrame(buffer, width, height, rotation);
        } else {
            this.getNV12Frame(buffer, rotation);
        }
    }

    public synchronized void submitCameraFrame(byte[] data, long timestamp) {
        // Native code receives rotation 0 here; the stored rotation is applied only when frames
        // are read back.
        onCameraFrameAvailable(data, 0);

        this.frameTimestamp = timestamp;
    }

    public void release() {
        dispose();
    }

    public synchronized void submitOverlayFrame(byte[] data) {
        onOverlayFrameAvailable(data);
    }

    public void setUpsideDown(boolean upsideDownValue) {
        // Example: setRotation(270) while upside down stores 90; this restores 270 before
        // reapplying, so the result does not drift.
        int baseRotation = this.rotation;
        if (this.upsideDown) {
            // Undo the 180 degree adjustment made by setRotation before reapplying it.
            baseRotation = baseRotation >= 180 ? baseRotation - 180 : baseRotation + 180;
        }
        this.upsideDown = upsideDownValue;
        // The unadjusted rotation is reapplied, so repeated calls give the same result.
        setRotation(baseRotation);
    }

    public synchronized void setFrameSize(int frameWidth, int frameHeight) {
        Logger.info(Camera1Manager.TAG, "camera set frame size: old:" + this.frameWidth + " " + this.frameHeight + " new:"+frameWidth + " " +
            frameHeight);
        // An unchanged size leaves the array and the native state untouched.
        if (this.frameWidth != frameWidth ||
                this.frameHeight != frameHeight) {

            Logger.info(Camera1Manager.TAG, "camera set different frame size: old:" + this.frameWidth + " " + this.frameHeight + " new:"+frameWidth + " " +
                    frameHeight);
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;

            frameSize = frameWidth * frameHeight + frameWidth * frameHeight / 2;
            frameBuffer = new byte[frameSize];

            setNewSize(frameWidth, frameHeight);
        }

        Logger.info(Camera1Manager.TAG, "camera set frame size: new:" + this.frameWidth + " " + this.frameHeight);
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;

        if (this.upsideDown) {
            // Shifts by 180 degrees: 90 becomes 270, 270 becomes 90, and 180 becomes 360.
            this.rotation = rotation > 180 ? rotation - 180 : rotation + 180;
        }
        Logger.info("CameraDataProcessor", "set rotate " + rotation + " is upsideDown="+this.upsideDown+" finalrotate=" + this.rotation);
    }

    private native void init(int width, int height);

    private native void dispose();

    private native void onCameraFrameAvailable(byte[] nv12frame, int rotation);

    private native void onOverlayFrameAvailable(byte[] rgbaOverlay);

    private native void getNV12Frame(byte[] buffer, int rotation);

    private native void getNV12RescaledFrame(byte[] buffer, int width, int height, int rotation);

    private native void setNewSize(int width, int height);
}
