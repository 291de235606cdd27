package co.prisator.common.video.gl;

import android.annotation.TargetApi;
import android.graphics.Bitmap;

import co.prisator.common.video.gl.filters.NaturalVideoFilterGraph;

import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;

/**
 * The natural look with a mask image laid over the picture, composited by its alpha. The mask
 * stretches over the whole frame.
 */
@TargetApi(16)
public class NaturalMaskVideoFilterGraph extends NaturalVideoFilterGraph {

    public NaturalMaskVideoFilterGraph(String name, String englishName, Bitmap mask) {
        super(name, englishName);
        // The blend filter uploads the mask again on each init and leaves the bitmap itself alone.
        GPUImageNormalBlendFilter maskFilter = new GPUImageNormalBlendFilter();
        maskFilter.setBitmap(mask);
        this._terminalNode.addFilter(maskFilter);
    }
}
