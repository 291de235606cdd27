/*
 * Builds a brightening effect from a single exposure filter set to 3.0, placed in one node that is
 * both root and terminal.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class NightVisionVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(NightVisionVideoFilterGraph.class);

    public NightVisionVideoFilterGraph() {
        this(null, null);
    }

    public NightVisionVideoFilterGraph(String name, String englishName) {
        super(name, englishName);
        VideoFilterNode exposureFilterNode = new VideoFilterNode();
        // With a single filter only the first pass runs, using the caller's cube and texture
        // buffers, and the node's output is that pass's framebuffer.
        exposureFilterNode.addFilter(new GPUImageExposureFilter(3.0F));
        this._initialNodes.add(exposureFilterNode);
        this._terminalNode = exposureFilterNode;
    }
}
