package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class FishEyeVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(FishEyeVideoFilterGraph.class);

    public FishEyeVideoFilterGraph() {
        this(null, null);
    }

    public FishEyeVideoFilterGraph(String name, String englishName) {
        super(name, englishName);
        // The single filter is created with radius 0.6. It is placed in one node that is both the
        // initial and the terminal node.
        GPUImageBulgeDistortionFilter fishEyeFilter = new GPUImageBulgeDistortionFilter();
        fishEyeFilter.setRadius(0.6F);
        VideoFilterNode fishEyeFilterNode = new VideoFilterNode();
        fishEyeFilterNode.addFilter(fishEyeFilter);
        // With one filter, only the first pass runs, using the caller's buffers. The graph output
        // is this node's texture.
        this._initialNodes.add(fishEyeFilterNode);
        this._terminalNode = fishEyeFilterNode;
    }
}
