/*
 * Builds a stretch distortion effect from one GPUImageStretchDistortionFilter, left at its default
 * settings, in a single node that is both the graph's root and its terminal node.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;

import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;
import co.prisator.common.video.gl.filters.ports.GPUImageStretchDistortionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class StretchVideoFilterGraph extends VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(StretchVideoFilterGraph.class);

    public StretchVideoFilterGraph() {
        this(null, null);
    }

    public StretchVideoFilterGraph(String name, String englishName) {
        super(name, englishName);
        GPUImageStretchDistortionFilter stretchFilter = new GPUImageStretchDistortionFilter();
        VideoFilterNode stretchFilterNode = new VideoFilterNode();
        // One filter gives one framebuffer, so the terminal node's output texture is the result of
        // the distortion pass itself.
        stretchFilterNode.addFilter(stretchFilter);
        this._initialNodes.add(stretchFilterNode);
        this._terminalNode = stretchFilterNode;
    }
}
