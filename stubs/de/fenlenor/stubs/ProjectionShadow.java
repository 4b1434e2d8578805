// Stands in for the system's rule on screen capture since Android 14, for apps that target it as this
// one does: a MediaProjection gives one virtual display, and a second createVirtualDisplay on the same
// projection throws a SecurityException. The system checks this in its display service, which
// Robolectric leaves out.
package de.fenlenor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.MediaProjection;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaProjection.class)
public class ProjectionShadow {
    @RealObject private MediaProjection real;
    private boolean displayCreated;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder config, VirtualDisplay.Callback callback, Handler handler) {
        if (displayCreated) throw new SecurityException("Diese Bildschirmfreigabe hat schon eine virtuelle Anzeige");
        displayCreated = true;
        return reflector(Projection.class, real).createVirtualDisplay(config, callback, handler);
    }

    @ForType(MediaProjection.class)
    interface Projection {
        @Direct VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder config, VirtualDisplay.Callback callback, Handler handler);
    }
}
