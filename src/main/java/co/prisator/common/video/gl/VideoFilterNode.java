/*
 * Runs an ordered chain of GPUImage filters as separate render passes, each into its own offscreen
 * framebuffer texture, then forwards the work to downstream nodes. onOutputSizeChanged allocates
 * one framebuffer per filter and publishes the last one as the node's output; onDraw feeds the
 * source texture to the first filter and each pass's texture to the next. Output nodes are
 * initialised, resized, drawn and destroyed after this node.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.Rotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class VideoFilterNode {
    private static final Logger Log = LoggerFactory.getLogger(VideoFilterNode.class);
    /**
     * Kept in draw order. A GPUImageFilterGroup is never stored itself; its merged filter list is stored instead.
     */
    private List<GPUImageFilter> _filters;
    /**
     * Downstream nodes; every lifecycle call on this node is repeated on each of them after this
     * node's own work.
     */
    private List<VideoFilterNode> _outputNodes;
    /**
     * Parallel with _frameBufferTextures and _filters: entry i is the framebuffer that filter i
     * renders into, and null means nothing is allocated.
     */
    private int[] _frameBuffers;
    private int[] _frameBufferTextures;
    private int _width;
    private int _height;
    private int _outputFrameBufferID;
    private int _outputTextureID;
    private VideoFilterNode _inputNode;
    protected FloatBuffer _glCubeBuffer;
    protected FloatBuffer _glTextureBuffer;
    /**
     * Same as _glTextureBuffer but built with its last argument true; it is used only for the
     * final pass, and only when the filter count is even.
     */
    protected FloatBuffer _glTextureFlipBuffer;
    protected boolean _initialized;

    public VideoFilterNode() {
        this(null);
    }

    public VideoFilterNode(VideoFilterNode inputNode) {
        this._inputNode = inputNode;
        this._outputNodes = new ArrayList();
        this._filters = new ArrayList();
        this._glCubeBuffer = GPUImageUtils.createPositionBuffer();
        this._glTextureBuffer = GPUImageUtils.createTexCoordBuffer(Rotation.NORMAL, false, false);
        this._glTextureFlipBuffer = GPUImageUtils.createTexCoordBuffer(Rotation.NORMAL, false, true);
    }

    public void init() {
        Iterator iterator = this._filters.iterator();

        while(iterator.hasNext()) {
            GPUImageFilter filter = (GPUImageFilter)iterator.next();
            filter.init();
        }

        iterator = this._outputNodes.iterator();

        while(iterator.hasNext()) {
            VideoFilterNode node = (VideoFilterNode)iterator.next();
            node.init();
        }

        // Zeroing the remembered size lets the next onOutputSizeChanged with a non-zero size pass
        // its change check, so framebuffers are rebuilt after a fresh init.
        this._width = 0;
        this._height = 0;
        this._initialized = true;
    }

    public void destroy() {
        // GL objects are released first and the arrays are set to null, which also makes onDraw
        // skip drawing until the next resize.
        this.destroyFramebuffers();
        Iterator iterator = this._filters.iterator();

        while(iterator.hasNext()) {
            GPUImageFilter filter = (GPUImageFilter)iterator.next();
            filter.destroy();
        }

        iterator = this._outputNodes.iterator();

        while(iterator.hasNext()) {
            VideoFilterNode node = (VideoFilterNode)iterator.next();
            node.destroy();
        }

        this._initialized = false;
    }

    public void onOutputSizeChanged(int width, int height) {
        // Repeating the same size does nothing, so framebuffers are rebuilt only on a real change;
        // for example, 1280x720 passed twice allocates once.
        if(this._initialized && (width != this._width || height != this._height)) {
            this._width = width;
            this._height = height;
            if(this._frameBuffers != null) {
                this.destroyFramebuffers();
            }

            // There is one target per filter: with three filters, arrays of length 3 are filled
            // and index 2 becomes the node's output. All filters must be added before this call,
            // because filters added later get no framebuffer.
            int size = this._filters.size();
            this._frameBuffers = new int[size];
            this._frameBufferTextures = new int[size];

            for(int i = 0; i < size; ++i) {
                this._filters.get(i).onOutputSizeChanged(width, height);
                GLES20.glGenFramebuffers(1, this._frameBuffers, i);
                GLES20.glGenTextures(1, this._frameBufferTextures, i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this._frameBufferTextures[i]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this._frameBuffers[i]);
                // Attaching the texture as colour attachment 0 means whatever the filter draws
                // into this framebuffer ends up in the texture that the next pass samples.
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this._frameBufferTextures[i], 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            }

            this._outputFrameBufferID = this._frameBuffers[size - 1];
            this._outputTextureID = this._frameBufferTextures[size - 1];
            Iterator iterator = this._outputNodes.iterator();

            while(iterator.hasNext()) {
                VideoFilterNode node = (VideoFilterNode)iterator.next();
                node.onOutputSizeChanged(width, height);
            }

        }
    }

    public void onDraw(int textureID, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The null checks cover a node that was initialised but never resized, or one that was
        // destroyed; in either case the frame is skipped.
        if(this._initialized && this._frameBuffers != null && this._frameBufferTextures != null && !this._filters.isEmpty()) {
            // Only the first pass uses the caller's geometry and texture coordinates; later passes
            // use the node's own buffers, since they sample the previous pass's framebuffer
            // texture.
            int previousTexture = onDraw(this._filters.get(0), textureID, cubeBuffer, textureBuffer, this._frameBuffers[0], this._frameBufferTextures[0]);
            int lastIndex = this._filters.size() - 1;

            for(int i = 1; i < lastIndex; ++i) {
                previousTexture = onDraw(this._filters.get(i), previousTexture, this._glCubeBuffer, this._glTextureBuffer, this._frameBuffers[i], this._frameBufferTextures[i]);
            }

            if(lastIndex > 0) {
                // Final pass orientation depends on the filter count. With 2 filters, lastIndex is 1,
                // the loop is skipped, and the flip buffer is used. With 3 filters, the loop runs
                // once and the normal buffer is used. With 1 filter, only the first pass runs.
                onDraw(this._filters.get(lastIndex), previousTexture, this._glCubeBuffer, this._filters.size() % 2 == 0?this._glTextureFlipBuffer:this._glTextureBuffer, this._frameBuffers[lastIndex], this._frameBufferTextures[lastIndex]);
            }

            // Each output node then draws from its own input node's output texture, using the
            // caller's buffers.
            Iterator iterator = this._outputNodes.iterator();

            while(iterator.hasNext()) {
                VideoFilterNode node = (VideoFilterNode)iterator.next();
                node.onDraw(cubeBuffer, textureBuffer);
            }

        }
    }

    public void onDraw(FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Requires an input node to be set; its current output texture is the source of this
        // node's first pass.
        this.onDraw(this._inputNode.getOutputTextureID(), cubeBuffer, textureBuffer);
    }

    public int getOutputFrameBufferID() {
        return this._outputFrameBufferID;
    }

    public int getOutputTextureID() {
        return this._outputTextureID;
    }

    public void setInputNode(VideoFilterNode inputNode) {
        this._inputNode = inputNode;
    }

    /**
     * For a GPUImageFilterGroup, updateMergedFilters() is called and then getMergedFilters() is appended, so each member
     * gets its own pass and framebuffer.
     */
    public void addFilter(GPUImageFilter filter) {
        if(filter instanceof GPUImageFilterGroup) {
            GPUImageFilterGroup groupFilter = (GPUImageFilterGroup)filter;
            groupFilter.updateMergedFilters();
            this._filters.addAll(groupFilter.getMergedFilters());
        } else {
            this._filters.add(filter);
        }

    }

    /**
     * Deletes textures before framebuffers and clears each array, so a second call, or a call
     * before anything was allocated, does nothing.
     */
    private void destroyFramebuffers() {
        if(this._frameBufferTextures != null) {
            GLES20.glDeleteTextures(this._frameBufferTextures.length, this._frameBufferTextures, 0);
            this._frameBufferTextures = null;
        }

        if(this._frameBuffers != null) {
            GLES20.glDeleteFramebuffers(this._frameBuffers.length, this._frameBuffers, 0);
            this._frameBuffers = null;
        }

    }

    /**
     * Renders one pass into frameBufferID and returns the texture attached to it, which the caller
     * uses as the next pass's input; rebinding framebuffer 0 afterwards leaves the default target
     * active.
     */
    private static int onDraw(GPUImageFilter filter, int textureID, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, int frameBufferID, int frameBufferTextureID) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferID);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        filter.onDraw(textureID, cubeBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameBufferTextureID;
    }
}
