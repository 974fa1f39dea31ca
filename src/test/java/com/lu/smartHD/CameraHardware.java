package com.lu.smartHD;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's camera pipeline as far as Robolectric lacks it: image readers whose surfaces take
 * frames (from the camera, or drawn through lockCanvas) and hand them out as images with planes,
 * and capture sessions that remember their repeating request, so that frames() delivers what the
 * sensor sees to the readers that request targets, and that answer an autofocus trigger with a
 * focused result.
 */
public final class CameraHardware {

    /** The luma of what the camera sees (the picture is flat, with neutral colour). */
    public static volatile int sceneLuma = 120;
    /** The session that last set a repeating request. */
    static volatile Session current;
    static final List<CaptureRequest> captures = new ArrayList<>();

    private CameraHardware() {}

    /** The request the camera repeats now (null while none runs). */
    public static CaptureRequest repeating() {
        Session session = current;
        return session == null ? null : session.repeating;
    }

    /** Single captures requested so far. */
    public static List<CaptureRequest> captures() {
        synchronized (captures) {
            return new ArrayList<>(captures);
        }
    }

    /** The camera delivers count frames, one every 33 ms, to the readers its request targets. */
    public static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            CaptureRequest request = repeating();
            if (request != null) {
                for (Surface target : request.getTargets()) {
                    if (target instanceof ReaderSurface && ((ReaderSurface) target).owner.reader.getImageFormat() == ImageFormat.YUV_420_888) {
                        ((ReaderSurface) target).owner.post(scene(((ReaderSurface) target).owner.reader));
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(33);
        }
    }

    /** NV21 as cameras lay it out: the Y plane, then V and U interleaved. */
    private static byte[] scene(ImageReader reader) {
        int size = reader.getWidth() * reader.getHeight();
        byte[] frame = new byte[size * 3 / 2];
        java.util.Arrays.fill(frame, 0, size, (byte) sceneLuma);
        java.util.Arrays.fill(frame, size, frame.length, (byte) 128);
        return frame;
    }

    /** A reader's surface: frames posted to it, or a canvas drawn and posted, become its images. */
    static class ReaderSurface extends Surface {
        final Reader owner;
        private Bitmap bitmap;

        ReaderSurface(Reader owner) {
            this.owner = owner;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            bitmap = Bitmap.createBitmap(owner.reader.getWidth(), owner.reader.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            ByteBuffer rgba = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(rgba);
            owner.post(rgba.array());
        }
    }

    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject
        ImageReader reader;
        private final Deque<byte[]> posted = new ArrayDeque<>();
        private ReaderSurface surface;

        @Implementation
        protected Surface nativeGetSurface() {
            if (surface == null) {
                surface = new ReaderSurface(this);
            }
            return surface;
        }

        @Implementation
        protected int nativeImageSetup(Image image) {
            synchronized (posted) {
                byte[] frame = posted.poll();
                if (frame == null) {
                    return 1; // ACQUIRE_NO_BUFS
                }
                ((ReaderImage) Shadow.extract(image)).frame = frame;
                return 0; // ACQUIRE_SUCCESS
            }
        }

        void post(byte[] frame) {
            synchronized (posted) {
                posted.add(frame);
            }
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(reader)));
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ReaderImage {
        @RealObject
        Object image;
        byte[] frame;

        private ImageReader reader() {
            return ReflectionHelpers.getField(image, "this$0");
        }

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, numPlanes);
            int width = reader().getWidth();
            int size = width * reader().getHeight();
            if (numPlanes == 1) {
                Array.set(planes, 0, plane(planeClass, width * 4, 4, ByteBuffer.wrap(frame)));
            } else {
                Array.set(planes, 0, plane(planeClass, width, 1, ByteBuffer.wrap(frame, 0, size).slice()));
                Array.set(planes, 1, plane(planeClass, width, 2, ByteBuffer.wrap(frame, size + 1, size / 2 - 1).slice()));
                Array.set(planes, 2, plane(planeClass, width, 2, ByteBuffer.wrap(frame, size, size / 2 - 1).slice()));
            }
            return planes;
        }

        private Object plane(Class<?> planeClass, int rowStride, int pixelStride, ByteBuffer buffer) {
            return ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride), ClassParameter.from(int.class, pixelStride),
                    ClassParameter.from(ByteBuffer.class, buffer));
        }

        @Implementation
        protected int nativeGetWidth() {
            return reader().getWidth();
        }

        @Implementation
        protected int nativeGetHeight() {
            return reader().getHeight();
        }

        @Implementation
        protected int nativeGetFormat(int readerFormat) {
            return readerFormat;
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        CameraCaptureSession session;
        volatile CaptureRequest repeating;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            repeating = request;
            current = this;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void abortCaptures() {
            repeating = null;
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            synchronized (captures) {
                captures.add(request);
            }
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            if (callback != null && trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                handler.post(() -> callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED).build()));
            }
            return super.capture(request, callback, handler);
        }

        private boolean closed;

        /** As the framework's session: closing it again, as its finalizer does, changes nothing. */
        @Override
        @Implementation
        protected synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            repeating = null;
            super.close();
        }

        @Resetter
        public static void reset() {
            current = null;
            sceneLuma = 120;
            synchronized (captures) {
                captures.clear();
            }
        }
    }
}
