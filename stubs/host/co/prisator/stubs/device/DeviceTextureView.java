/*
 * Stand-in device for Robolectric: the display's side of a TextureView. Robolectric draws no
 * hardware layer, so a TextureView never gets its SurfaceTexture by itself. This shadow of
 * android.view.TextureView (registered in robolectric.properties) gives it one, on the main looper,
 * once the view is attached and laid out at a non-zero size, and reports it to the view's
 * SurfaceTextureListener with onSurfaceTextureAvailable. TextureView itself then reports size
 * changes and, on detach, onSurfaceTextureDestroyed. It shows nothing.
 */
package co.prisator.stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class DeviceTextureView extends ShadowTextureView {
    @RealObject
    private TextureView _view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, _view).onAttachedToWindow();
        offerSurface();
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, _view).onSizeChanged(width, height, oldWidth, oldHeight);
        offerSurface();
    }

    private void offerSurface() {
        _view.post(new Runnable() {
            @Override
            public void run() {
                int width = _view.getWidth();
                int height = _view.getHeight();
                if (_view.isAttachedToWindow() && _view.getSurfaceTexture() == null &&
                    width > 0 && height > 0) {
                    SurfaceTexture surface = new SurfaceTexture(false);
                    surface.setDefaultBufferSize(width, height);
                    _view.setSurfaceTexture(surface);
                    TextureView.SurfaceTextureListener listener = _view.getSurfaceTextureListener();
                    if (listener != null) {
                        listener.onSurfaceTextureAvailable(surface, width, height);
                    }
                }
            }
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
