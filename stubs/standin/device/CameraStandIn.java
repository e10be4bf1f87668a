/*
 * Builds a CameraX configuration for a phone with no usable camera, whereas camera-camera2 lists
 * and opens the device's cameras. Here the factory lists no camera id and throws
 * CameraUnavailableException for any id. The surface manager throws IllegalArgumentException for
 * every camera. The use case config factory gives null for every capture type. Binding a use case
 * to any camera therefore fails once CameraX has started.
 */
package standin.device;

import android.util.Size;

import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.AttachedSurfaceInfo;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.UseCaseConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a device part (test only): the camera implementation that CameraX takes from
 * camera-camera2 on a phone (not on the class path, and Robolectric has no camera hardware). This
 * CameraX configuration is a phone whose camera CameraX cannot open: it lists no camera, so CameraX
 * starts and binding a use case to the back camera fails (the app logs that and keeps its preview
 * card). A test hands CameraX this configuration with ProcessCameraProvider.configureInstance before
 * the app asks for the provider; what the preview shows is the test's part.
 */
public final class CameraStandIn {

    private CameraStandIn() {
    }

    public static CameraXConfig config() {
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, threadConfig, limiter, openRetryMillis, cameraXConfig, calculator) -> new NoCameras())
                .setDeviceSurfaceManagerProvider((context, cameraManager, cameraIds) -> new NoSurfaces())
                .setUseCaseConfigFactoryProvider(context -> (captureType, captureMode) -> null)
                .build();
    }

    private static final class NoCameras implements CameraFactory {

        private final CameraCoordinator coordinator = new SingleCamera();

        @Override
        public CameraInternal getCamera(String cameraId) throws CameraUnavailableException {
            throw new CameraUnavailableException(CameraUnavailableException.CAMERA_UNKNOWN_ERROR);
        }

        @Override
        public Set<String> getAvailableCameraIds() {
            return Collections.emptySet();
        }

        @Override
        public CameraCoordinator getCameraCoordinator() {
            return coordinator;
        }

        @Override
        public Object getCameraManager() {
            return null;
        }

        @Override
        public Observable<List<CameraIdentifier>> getCameraPresenceSource() {
            return ConstantObservable.withValue(Collections.emptyList());
        }

        @Override
        public void onCameraIdsUpdated(List<String> cameraIds) {
        }
    }

    private static final class NoSurfaces implements CameraDeviceSurfaceManager {

        @Override
        public SurfaceConfig transformSurfaceConfig(int cameraMode, String cameraId, int imageFormat, Size size,
                StreamUseCase streamUseCase) {
            throw new IllegalArgumentException("no camera " + cameraId);
        }

        @Override
        public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int cameraMode, String cameraId,
                List<AttachedSurfaceInfo> existingSurfaces, Map<UseCaseConfig<?>, List<Size>> newUseCaseConfigs,
                boolean isPreviewStabilizationOn, boolean hasVideoCapture, boolean isFeatureComboInvocation,
                boolean findMaxSupportedFrameRate) {
            throw new IllegalArgumentException("no camera " + cameraId);
        }

        @Override
        public void onCamerasUpdated(List<String> cameraIds) {
        }
    }

    private static final class SingleCamera implements CameraCoordinator {

        private int mode = CAMERA_OPERATING_MODE_UNSPECIFIED;

        @Override
        public List<List<CameraSelector>> getConcurrentCameraSelectors() {
            return Collections.emptyList();
        }

        @Override
        public List<CameraInfo> getActiveConcurrentCameraInfos() {
            return Collections.emptyList();
        }

        @Override
        public void setActiveConcurrentCameraInfos(List<CameraInfo> cameraInfos) {
        }

        @Override
        public String getPairedConcurrentCameraId(String cameraId) {
            return null;
        }

        @Override
        public int getCameraOperatingMode() {
            return mode;
        }

        @Override
        public void setCameraOperatingMode(int cameraOperatingMode) {
            mode = cameraOperatingMode;
        }

        @Override
        public void addListener(ConcurrentCameraModeListener listener) {
        }

        @Override
        public void removeListener(ConcurrentCameraModeListener listener) {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void onCamerasUpdated(List<String> cameraIds) {
        }
    }
}
