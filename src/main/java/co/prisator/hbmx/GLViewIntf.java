/*
 * Rendering surface the app provides: it supplies a projection matrix, fit mode and backing size,
 * accepts video settings, and schedules render callbacks.
 */
package co.prisator.hbmx;

import java.util.ArrayList;

public abstract class GLViewIntf {

  public abstract ArrayList<Double> getProjectionMatrix();

  public abstract boolean isViewModeFit();

  public abstract Error configure(VideoSettings videoSettings);

  public abstract void requestRender(RunnableIntf renderCallback);

  public abstract int getBackingWidth();

  public abstract int getBackingHeight();
}
