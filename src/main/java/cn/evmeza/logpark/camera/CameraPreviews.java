/*
 * Shows the back-camera preview and reads licence plates from its frames. surfaceCreated opens the
 * camera on its own looper thread, picks a preview size near 640x480 and starts frame callbacks.
 * Each frame goes to onPreviewFrame, which hands at most one frame at a time to a separate
 * recognition thread. The first non-empty plate stops the frame callbacks and is sent to
 * PlateScanBus and, on the main thread, to the registered NumberCallBack. The flags hasResult and
 * isRecognizing are shared by the camera, recognition and main threads. surfaceDestroyed sets
 * hasResult, releases the camera and quits both threads. The view also handles pinch zoom and a
 * torch toggle.
 */
package cn.evmeza.logpark.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.hyperai.hyperlpr3.HyperLPR3;
import com.hyperai.hyperlpr3.bean.Plate;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraPreviews extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CameraPreview";
    /** 降采样目标预览宽（像素），越小推理越快，过小影响识别率（建议 640） */
    private static final int TARGET_PREVIEW_WIDTH = 640;
    /** 降采样目标预览高（像素），与宽成比例（480=4:3） */
    private static final int TARGET_PREVIEW_HEIGHT = 480;
    /** 预览回调缓冲池大小，减少每帧 byte[] 分配 */
    private static final int PREVIEW_BUFFER_COUNT = 3;

    private SurfaceHolder mHolder;
    private Camera mCamera;
    /** The looper thread the camera was opened on; its callbacks run there until surfaceDestroyed quits it. */
    private HandlerThread cameraThread;
    /**
     * Finger spacing from the previous two-pointer event. Each move compares against it to pick
     * the zoom direction; the starting value 1 is overwritten on ACTION_POINTER_DOWN.
     */
    private float oldDist = 1f;
    /**
     * Torch state is tracked here and never read back from the camera, so toggleFlash only flips
     * this flag.
     */
    private boolean lightOn = false;
    /** 当前实际预览分辨率，传给 HyperLPR plateRecognition 的宽高须与帧数据一致 */
    private volatile int previewWidth;
    /**
     * Both stay 0 when no preview size was chosen. That sends setupPreviewCallbackWithBuffers to
     * the plain callback path.
     */
    private volatile int previewHeight;


    /**
     * Read once into a local when a plate is hit, so the posted main-thread task uses the callback
     * set at that moment.
     */
    private NumberCallBack numberCallBack;

    /**
     * 车牌结果与预览帧回调。
     */
    public interface NumberCallBack {
        /** 识别到有效车牌后回调（主线程） */
        void onPlateRecognized(String code);

        /**
         * 识别到车牌时对应的预览帧（识别线程拷贝的独立副本）。
         *
         * @param frameData 识别到车牌的预览帧数据（NV21）
         * @param width     对应帧数据的宽（像素）
         * @param height    对应帧数据的高（像素）
         */
        void onPlateFrame(byte[] frameData, int width, int height);
    }

    public void setNumberCallBack(NumberCallBack callBack) {
        this.numberCallBack = callBack;
    }

    /** 预览回调里做 HyperLPR 识别，放到子线程避免卡主线程 */
    private final AtomicBoolean isRecognizing = new AtomicBoolean(false);
    /**
     * Set by the first successful hit or by surfaceDestroyed and never reset in this class, so a
     * view delivers at most one plate. Once true, frames are skipped and buffers are no longer
     * returned to the camera.
     */
    private final AtomicBoolean hasResult = new AtomicBoolean(false);
    /** 识别结果回调统一 post 到主线程 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 是否使用 setPreviewCallbackWithBuffer + 回收缓冲，异常时降级为 setPreviewCallback */
    private volatile boolean useBufferCallback;
    /**
     * Started once in the constructor and quit in surfaceDestroyed. Nulling recognizeHandler there
     * makes later frames drop at the first check in onPreviewFrame.
     */
    private HandlerThread recognizeThread;
    private Handler recognizeHandler;

    /**
     * Registering as holder callback makes the surface lifecycle drive camera open, orientation
     * and release.
     */
    public CameraPreviews(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        recognizeThread = new HandlerThread("plate-recognize");
        recognizeThread.start();
        recognizeHandler = new Handler(recognizeThread.getLooper());
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void takePicture() {
        if (mCamera == null) {
            return;
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * @return 相机
     */
    public Camera getCameraInstance() {
        // The camera is opened on a dedicated looper thread, so Camera callbacks run on that
        // thread's looper. The caller blocks until the open has run. If opening fails, mCamera
        // stays null and null is returned.
        if (mCamera == null) {
            try {
                CameraHandlerThread cameraHandlerThread = new CameraHandlerThread("camera thread");
                cameraThread = cameraHandlerThread;
//                加锁，同一时间只能有一个线程访问该区域
                synchronized (cameraHandlerThread) {
                    // openCamera posts the open and then calls wait, which needs this monitor.
                    // notifyCameraOpened is synchronized on the same object, so it cannot notify
                    // until wait has released the lock, and the wake-up cannot be lost.
                    cameraHandlerThread.openCamera();
                }
            } catch (Exception e) {
                Log.e(TAG, "camera is not available", e); // Camera is not available (in use or does not exist)
            }
        }
        return mCamera; // returns null if camera is unavailable
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = getCameraInstance();
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // 优先使用降采样目标，减少推理与 Java 侧拷贝开销
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // For example, with supported sizes 1920x1080, 800x600 and 640x480, the chosen size is
            // 640x480 (area difference 0).
            Camera.Size previewSize = chooseOptimalPreviewSize(sizes);
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // Stored so the buffer size and the recognizer's width and height match the frames
                // the camera delivers.
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
                Log.i(TAG, "preview size: " + previewWidth + "x" + previewHeight);
            }
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when listed, because Camera.setParameters rejects
            // unsupported values.
            if (supportedFocusModes != null &&
                    supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);
            // 实时预览，通过预览回调持续获取帧
            mCamera.setPreviewDisplay(mHolder);
            // Buffers are registered before startPreview, because in buffer mode the camera drops
            // frames when no buffer is queued.
            setupPreviewCallbackWithBuffers();
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "surfaceCreated failed", e);
        } catch (Exception e) {
            Log.e(TAG, "configure camera failed", e);
        }
    }

    /**
     * 使用缓冲回调复用 NV21 数组；失败或预览尺寸未知时退回 setPreviewCallback。
     */
    private void setupPreviewCallbackWithBuffers() {
        // Without a known preview size the buffer length can't be computed, so the plain callback
        // is used and the camera supplies its own arrays.
        if (mCamera == null || previewWidth <= 0 || previewHeight <= 0) {
            mCamera.setPreviewCallback(this);
            useBufferCallback = false;
            return;
        }
        try {
            // NV21 is a full Y plane plus interleaved VU at a quarter size each. For 640x480 that
            // gives 640*480*3/2 = 460800 bytes.
            int frameSize = previewWidth * previewHeight * 3 / 2;
            // Several buffers let the camera fill the next frame while one is held by the
            // recognizer.
            for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                mCamera.addCallbackBuffer(new byte[frameSize]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);
            useBufferCallback = true;
        } catch (Exception e) {
            Log.w(TAG, "fallback to setPreviewCallback", e);
            mCamera.setPreviewCallback(this);
            useBufferCallback = false;
        }
    }

    private void recyclePreviewBuffer(byte[] buffer) {
        // Only buffer mode returns arrays to the camera; in plain mode the camera owns the data.
        // After a result, buffers are kept out, so no further frames can be delivered. Errors from
        // addCallbackBuffer are ignored.
        if (!useBufferCallback || buffer == null || mCamera == null || hasResult.get()) return;
        try {
            mCamera.addCallbackBuffer(buffer);
        } catch (Exception ignored) {
        }
    }

    public void toggleFlash() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // A camera without torch mode refuses it in setParameters, so the flash is left alone.
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null || !flashModes.contains("torch")) {
            return;
        }
        // State is flipped before setParameters. If the camera throws, lightOn has already
        // changed.
        if (!lightOn) {
            lightOn = true;
            parameters.setFlashMode("torch");
            mCamera.setParameters(parameters);
        } else {
            lightOn = false;
            parameters.setFlashMode("off");
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            return;
        }
        //设置展示的角度
        int rotate = getDisplayOrientation();
        mCamera.setDisplayOrientation(rotate);
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setRotation(rotate);
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            Log.w(TAG, "surfaceChanged setParameters failed", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
//释放资源
        hasResult.set(true);
        mHolder.removeCallback(this);
        if (mCamera != null) {
            try {
                // Both are cleared because either callback mode may be active.
                mCamera.setPreviewCallback(null);
                mCamera.setPreviewCallbackWithBuffer(null);
            } catch (Exception ignored) {
            }
            try {
                mCamera.stopPreview();
            } catch (Exception ignored) {
            }
            mCamera.release();
            mCamera = null;
        }
        if (cameraThread != null) {
            // quitSafely lets tasks already queued run. A queued recognition task sees hasResult
            // and returns at once.
            cameraThread.quitSafely();
            cameraThread = null;
        }
        if (recognizeThread != null) {
            recognizeThread.quitSafely();
            recognizeThread = null;
            recognizeHandler = null;
        }
    }

    /**
     * 根据屏幕旋转角度与后置摄像头的安装角度，计算预览需要的显示角度
     */
    public int getDisplayOrientation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Worked example with sensor orientation 90: ROTATION_0 gives 90, ROTATION_90 gives 0, and
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180. Adding 360 keeps the value non-negative
        // before the modulo.
        int rotate = wm.getDefaultDisplay().getRotation();
//        得出矫正角度
        int degrees = 0;
        switch (rotate) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
//        得到最后的旋转角度，需要结合摄像头 0 的安装角度
        int cameraId = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * 预览帧回调：在识别线程做车牌识别；识别到有效车牌则停止预览回调并回传。
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Covers frames after a result, null data and frames after teardown. The buffer is still
        // offered back so a recycle is not lost.
        if (hasResult.get() || data == null || recognizeHandler == null) {
            recyclePreviewBuffer(data);
            return;
        }
        // Only one recognition runs at a time. Frames that arrive meanwhile are returned at once
        // instead of queued, so the recognizer always takes a fresh frame rather than a backlog.
        if (!isRecognizing.compareAndSet(false, true)) {
            recyclePreviewBuffer(data);
            return;
        }
        final int w = previewWidth;
        // Width and height are captured now, so the task uses the size that matches this frame.
        final int h = previewHeight;
        // 非缓冲回调时 data 可能被系统复用，需拷贝一份给识别线程
        // 缓冲回调时缓冲在识别结束后才回收，直接引用避免分配
        final byte[] frame;
        if (useBufferCallback) {
            // In buffer mode the array is only re-queued in the task's finally block, so the
            // camera cannot overwrite it during recognition.
            frame = data;
        } else {
            frame = new byte[data.length];
            System.arraycopy(data, 0, frame, 0, data.length);
        }

        recognizeHandler.post(new Runnable() {
            @Override
            public void run() {
                long t0 = System.currentTimeMillis();
                try {
                    if (hasResult.get()) return;
                    // Runs on the recognition thread with the frame and the height and width
                    // captured for it.
                    Plate[] plates = HyperLPR3.getInstance().plateRecognition(frame, h, w, 3, 5);
                    long costMs = System.currentTimeMillis() - t0;
                    if (plates == null || plates.length == 0) {
                        // Only misses slower than 80 ms are logged, to keep per-frame logging
                        // down.
                        if (costMs > 80) {
                            Log.d(TAG, "miss costMs=" + costMs + " size=" + w + "x" + h);
                        }
                        return;
                    }
                    // When several plates are returned, only the first is used.
                    Plate plate = plates[0];
                    String text = plate.getCode();
                    Log.i(TAG, "hit code=" + text + " conf=" + plate.getConfidence() + " costMs=" + costMs + " size=" + w + "x" + h);
                    if (text == null || text.length() == 0) return;
                    // Checked again here because surfaceDestroyed may have set the flag during
                    // recognition. In that case nothing is emitted.
                    if (!hasResult.compareAndSet(false, true)) return;

                    if (mCamera != null) {
                        try {
                            // Stops further frames; any frame already in flight is dropped by the
                            // hasResult check.
                            mCamera.setPreviewCallback(null);
                            mCamera.setPreviewCallbackWithBuffer(null);
                        } catch (Exception ignored) {
                        }
                    }

                    final NumberCallBack callback = numberCallBack;
                    PlateScanBus.emitPlate(text);
                    // One copy is shared by the bus and the callback, independent of the
                    // camera-owned frame array.
                    final byte[] copy = new byte[frame.length];
                    System.arraycopy(frame, 0, copy, 0, frame.length);
                    PlateScanBus.emitFrame(copy, w, h);
                    if (callback != null) {
                        // onPlateRecognized runs before onPlateFrame, both in the same main-thread
                        // task.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPlateRecognized(text);
                                callback.onPlateFrame(copy, w, h);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "plateRecognition failed", e);
                } finally {
                    // Runs on hit, miss and exception alike, so the next frame can start. After a
                    // hit the recycle does nothing because hasResult is true.
                    isRecognizing.set(false);
                    recyclePreviewBuffer(frame);
                }
            }
        });
    }

    /**
     * 优先选取宽高不超过 800x600、面积最接近目标的预览尺寸，否则取面积最接近目标的尺寸，降低 YUV 数据量便于 ONNX 推理
     */
    private Camera.Size chooseOptimalPreviewSize(List<Camera.Size> sizes) {
        // A size counts as preferred when both sides are within 800x600; the closest area overall
        // is the fallback. For example, with only 1280x720 and 1920x1080, neither qualifies, and
        // 1280x720 is chosen (area difference 614400).
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size preferred = null;
        int bestAreaDiff = Integer.MAX_VALUE;
        Camera.Size fallback = null;
        int fallbackAreaDiff = Integer.MAX_VALUE;
        int targetArea = TARGET_PREVIEW_WIDTH * TARGET_PREVIEW_HEIGHT;
        for (Camera.Size size : sizes) {
            int areaDiff = Math.abs(size.width * size.height - targetArea);
            if (areaDiff < fallbackAreaDiff) {
                fallback = size;
                fallbackAreaDiff = areaDiff;
            }
            if (size.width <= 800 && size.height <= 600) {
                if (areaDiff < bestAreaDiff) {
                    preferred = size;
                    bestAreaDiff = areaDiff;
                }
            }
        }
        Camera.Size chosen = preferred != null ? preferred : fallback;
        if (chosen != null) {
            Log.i(TAG, "chosen preview candidate: " + chosen.width + "x" + chosen.height);
        }
        return chosen;
    }

    private void openCameraOriginal() {
        try {
            // Runs on the camera thread. On failure mCamera stays null, which getCameraInstance
            // returns.
            mCamera = Camera.open();
        } catch (Exception e) {
            Log.e(TAG, "camera is not available"); // Camera is not available (in use or does not exist)
        }

    }
//线程

    private class CameraHandlerThread extends HandlerThread {
        Handler handler;

        /**
         * The thread is started before getLooper, because getLooper waits for a running thread's
         * looper.
         */
        public CameraHandlerThread(String name) {
            super(name);
            /**
             * 让新线程执行
             */
            start();
            handler = new Handler(getLooper());
        }

        /**
         * notify must hold this object's monitor, hence synchronized.
         */
        synchronized void notifyCameraOpened() {
            /**
             * 唤醒等待相机打开的线程
             */
            notify();
        }

        /**
         * The caller must hold this object's monitor, because it waits on it after posting the
         * open.
         */
        void openCamera() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openCameraOriginal();
                    notifyCameraOpened();
                }
            });
            try {
                wait();
            } catch (Exception e) {
                // On interruption the method returns anyway, and getCameraInstance returns
                // whatever mCamera holds at that point.
                Log.e(TAG, "wait was interrupted");
            }
        }
    }


    @Override
//    双指缩放
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (mCamera == null) {
            return true;
        }

        //获取到多点触控的数量
        int pointerCount = motionEvent.getPointerCount();

        // Every touch is consumed. Only events with exactly two pointers change zoom.
        if (pointerCount == 2) {
            //检测motionEvent获取触摸事件
            switch (motionEvent.getActionMasked()) {
                //当屏幕上已经有触摸点按下的时候，再有第二个触摸点（第一个没有松开），则是ACTION_POINTER_DOWN事件
                case MotionEvent.ACTION_POINTER_DOWN:
                    //计算出两个点之间的距离
                    oldDist = getFingerSpacing(motionEvent);
                    break;
                //移动事件
                case MotionEvent.ACTION_MOVE:
                    //两个触点移动事件
                    //设置放大缩小，获取两指放大缩小之间的距离，进行对比
                    float newDist = getFingerSpacing(motionEvent);
                    // Each move changes zoom by at most one step; equal spacing leaves it
                    // unchanged.
                    if (newDist > oldDist) {
                        handleZoom(true, mCamera);
                    } else if (newDist < oldDist) {
                        handleZoom(false, mCamera);
                    }
                    oldDist = newDist;
                    break;
            }

            return true;
        }

        return true;

    }

    /**
     * 计算两指之间的距离
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Straight-line distance between pointer 0 and pointer 1, in view pixels.
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 真正实现相机缩放的地方
     *
     * @param isZoomIn 是否放大
     * @param camera   相机
     */
    private void handleZoom(boolean isZoomIn, Camera camera) {
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported()) {
            int maxZoom = params.getMaxZoom();
            int zoom = params.getZoom();

            // Zoom is clamped to 0..maxZoom. For example, zooming in at 5 of max 5 stays 5, and
            // the unchanged parameters are still set.
            if (isZoomIn && zoom < maxZoom) {
                zoom++;
            } else if (!isZoomIn && zoom > 0) {
                zoom--;
            }
            params.setZoom(zoom);
            camera.setParameters(params);
        } else {
            Log.e(TAG, "handleZoom: the device is not support zoom");
        }
    }
}
