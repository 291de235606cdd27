/*
 * Builds a swirl effect from one GPUImageSwirlFilter in a single node that is both the graph's
 * root and its terminal node.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;

import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class SwirlVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(SwirlVideoFilterGraph.class);

    public SwirlVideoFilterGraph() {
        this(null, null);
    }

    public SwirlVideoFilterGraph(String name, String englishName) {
        super(name, englishName);
        // Configured with radius 1.0 and angle 0.25 before it is wrapped in a node.
        GPUImageSwirlFilter swirlFilter = new GPUImageSwirlFilter();
        swirlFilter.setRadius(1.0F);
        swirlFilter.setAngle(0.25F);
        VideoFilterNode swirlFilterNode = new VideoFilterNode();
        swirlFilterNode.addFilter(swirlFilter);
        // Registering the same node as initial and terminal means the graph draws it directly and
        // reads its only framebuffer as the final result.
        this._initialNodes.add(swirlFilterNode);
        this._terminalNode = swirlFilterNode;
    }
}
