// Stands in for the system's screen-capture token: the IMediaProjection binder that the consent
// dialog hands to the app in its result (MediaProjectionManager.EXTRA_MEDIA_PROJECTION).
package de.fenlenor.stubs;

import android.app.ActivityOptions;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProjectionToken extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean valid = true;

    @Override public void start(IMediaProjectionCallback callback) { registerCallback(callback); }
    /** The projection ends: as the system does, every registered callback hears onStop. */
    @Override public void stop() throws RemoteException {
        valid = false;
        for (IMediaProjectionCallback callback : callbacks) callback.onStop();
        callbacks.clear();
    }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { if (!callbacks.contains(callback)) callbacks.add(callback); }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
    /**
     * No launch cookie or task is tracked here: the setters ignore their arguments, and the
     * getters always give null and -1.
     */
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public void setTaskId(int taskId) { }
    @Override public boolean isValid() { return valid; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
    /**
     * The permission checks that the system makes before these calls have empty bodies here, so
     * the calls succeed for any caller.
     */
    @Override protected void applyVirtualDisplayFlags_enforcePermission() { }
    @Override protected void getLaunchCookie_enforcePermission() { }
    @Override protected void getTaskId_enforcePermission() { }
    @Override protected void setLaunchCookie_enforcePermission() { }
    @Override protected void setTaskId_enforcePermission() { }
    @Override protected void isValid_enforcePermission() { }
    @Override protected void notifyVirtualDisplayCreated_enforcePermission() { }
}
