/*
 * Holds a set of filter nodes that make up one image effect and drives them as a unit on the GL
 * thread. Each call fans out to the nodes in _initialNodes, which pass init, destroy, resize and
 * draw on to their own output nodes; _terminalNode is the node whose framebuffer holds the
 * finished image. The expected order is setInputNode, init, onOutputSizeChanged, then onDraw once
 * per frame, since resize and draw do nothing until init has run and drawing reads the input
 * node's texture.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter graphs encapsulate all dependencies that are needed to properly perform an image filter.
 */
@TargetApi(16)
abstract public class VideoFilterGraph {
    private static final Logger Log = LoggerFactory.getLogger(VideoFilterGraph.class);
    protected String _name;
    protected String _englishName;
    /**
     * Root nodes of the graph; each subclass constructor fills this list and also sets
     * _terminalNode.
     */
    public List<VideoFilterNode> _initialNodes = new ArrayList();
    public VideoFilterNode _terminalNode;
    private int _outputFrameBufferID;
    private int _outputTextureID;
    protected boolean _initialized;
    private VideoFilterNode _inputNode;

    public VideoFilterGraph() {
    }

    public VideoFilterGraph(String name, String englishName) {
        this();
        this._name = name;
        this._englishName = englishName;
    }

    public List<VideoFilterNode> getInitialNodes() {
        return this._initialNodes;
    }

    public VideoFilterNode getTerminalNode() {
        return this._terminalNode;
    }

    public String getName() {
        return this._name;
    }

    public String getEnglishName() {
        return this._englishName;
    }

    public int getOutputTextureID() {
        return this._outputTextureID;
    }

    public VideoFilterNode getInputNode() {
        return this._inputNode;
    }

    /**
     * Each initial node needs this before onDraw, because its draw reads the input node's current
     * output texture as the source of its first pass.
     */
    public void setInputNode(VideoFilterNode inputNode) {
        this._inputNode = inputNode;
        Iterator iterator = this._initialNodes.iterator();

        while(iterator.hasNext()) {
            VideoFilterNode node = (VideoFilterNode)iterator.next();
            node.setInputNode(this._inputNode);
        }

    }

    public void init() {
        Iterator iterator = this._initialNodes.iterator();

        while(iterator.hasNext()) {
            VideoFilterNode node = (VideoFilterNode)iterator.next();
            node.init();
        }

        this._initialized = true;
    }

    public void destroy() {
        Iterator iterator = this._initialNodes.iterator();

        while(iterator.hasNext()) {
            VideoFilterNode node = (VideoFilterNode)iterator.next();
            node.destroy();
        }

        this._initialized = false;
    }

    /**
     * The terminal node's IDs are read only after every initial node has resized, because resizing
     * is what allocates the terminal framebuffer; before init this does nothing and the IDs keep
     * their earlier values.
     */
    public void onOutputSizeChanged(int width, int height) {
        if(this._initialized) {
            Iterator iterator = this._initialNodes.iterator();

            while(iterator.hasNext()) {
                VideoFilterNode node = (VideoFilterNode)iterator.next();
                node.onOutputSizeChanged(width, height);
            }

            this._outputFrameBufferID = this._terminalNode.getOutputFrameBufferID();
            this._outputTextureID = this._terminalNode.getOutputTextureID();
        }

    }

    public void onDraw(FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if(this._initialized) {
            Iterator iterator = this._initialNodes.iterator();

            while(iterator.hasNext()) {
                VideoFilterNode node = (VideoFilterNode)iterator.next();
                node.onDraw(cubeBuffer, textureBuffer);
            }
        }

    }
}
