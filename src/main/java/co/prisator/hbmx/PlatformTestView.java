/*
 * Minimal GLViewIntf: configure returns a null error, requestRender runs the callback at once on
 * the caller's thread, the backing size is 0 by 0 and the projection is the identity matrix.
 */
package co.prisator.hbmx;

import android.opengl.Matrix;

import java.util.ArrayList;

public class PlatformTestView extends GLViewIntf
{
    @Override
    public Error configure(VideoSettings videoSettings)
    {
        return null;
    }

    @Override
    public void requestRender(RunnableIntf callback)
    {
        callback.run();
    }

    @Override
    public ArrayList<Double> getProjectionMatrix()
    {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // A rotation of 0 degrees is itself the identity, so the matrix stays identity; the 16
        // values are copied out in android.opengl.Matrix's column-major order.
        Matrix.setRotateM(matrix, 0, 0, 0, 0, -1.0f);

        ArrayList<Double> outMatrix = new ArrayList<Double>();
        for (int i = 0; i < 16; i++)
        {
            outMatrix.add((double)matrix[i]);
        }
        return outMatrix;
    }

    @Override
    public int getBackingHeight()
    {
        return 0;
    }

    @Override
    public int getBackingWidth()
    {
        return 0;
    }

    @Override
    public boolean isViewModeFit()
    {
        return false;
    }
}
