/*
 * Builds a colour-grading effect from three filters in one node that is both root and terminal: a
 * vignette, a levels adjustment and a saturation boost, drawn in that order as three passes.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;
import android.graphics.PointF;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class NaturalVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(NaturalVideoFilterGraph.class);

    public NaturalVideoFilterGraph() {
        this(null, null);
    }

    public NaturalVideoFilterGraph(String name, String englishName) {
        super(name, englishName);
        // The vignette is centred on the middle of the frame, starting at 0.25 and ending at 1.0.
        GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
        vignetteFilter.setVignetteCenter(new PointF(0.5F, 0.5F));
        vignetteFilter.setVignetteStart(0.25F);
        vignetteFilter.setVignetteEnd(1.0F);
        GPUImageLevelsFilter contrastFilter = new GPUImageLevelsFilter();
        contrastFilter.setMin(0.1F, 1.5F, 0.8F);
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(1.2F);
        // With three filters the count is odd, so the last pass, the saturation filter, uses the
        // unflipped texture coordinates.
        VideoFilterNode naturalFilterNode = new VideoFilterNode();
        naturalFilterNode.addFilter(vignetteFilter);
        naturalFilterNode.addFilter(contrastFilter);
        naturalFilterNode.addFilter(saturationFilter);
        this._initialNodes.add(naturalFilterNode);
        this._terminalNode = naturalFilterNode;
    }
}
