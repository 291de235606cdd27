/*
 * Stretches the picture around a movable center by sampling the input texture at remapped
 * coordinates. The fragment shader maps texture coordinates to -1..1 and measures each axis from
 * the center. It halves offsets below 0.25, which magnifies the middle about twice. It leaves
 * offsets of 0.5 and more unchanged and blends between the two ranges. For example, an offset of
 * 0.2 samples at 0.1, while 0.6 samples at 0.6. The center is kept in a field and sent to the
 * shader's center uniform from onInit and from each setCenter call.
 */
package co.prisator.common.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class GPUImageStretchDistortionFilter extends GPUImageFilter {

    private static final Logger Log = LoggerFactory.getLogger(GPUImageStretchDistortionFilter.class);
    private static final String vertexShader = "attribute vec4 position;\n" +
                                               "attribute vec4 inputTextureCoordinate;\n" +
                                               " \n" +
                                               "varying vec2 textureCoordinate;\n" +
                                               " \n" +
                                               "void main()\n" +
                                               "{\n" +
                                               "    gl_Position = position;\n" +
                                               "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                                               "}";
    private static final String fragmentShader = " varying highp vec2 textureCoordinate;\n" +
                                                 " uniform sampler2D inputImageTexture;\n" +
                                                 " uniform highp vec2 center;\n" +
                                                 " void main()\n" +
                                                 " {\n" +
                                                 "     highp vec2 normCoord = 2.0 * textureCoordinate - 1.0;\n" +
                                                 "     highp vec2 normCenter = 2.0 * center - 1.0;\n" +
                                                 "     normCoord -= normCenter;\n" +
                                                 "     mediump vec2 s = sign(normCoord);\n" +
                                                 "     normCoord = abs(normCoord);\n" +
                                                 "     normCoord = 0.5 * normCoord + 0.5 * smoothstep(0.25, 0.5, normCoord) * normCoord;\n" +
                                                 "     normCoord = s * normCoord;\n" +
                                                 "     normCoord += normCenter;\n" +
                                                 "     mediump vec2 textureCoordinateToUse = normCoord / 2.0 + 0.5;\n" +
                                                 "     gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );\n" +
                                                 " }\n" +
                                                 "";
    private PointF _center;
    private int _centerLocation;

    public GPUImageStretchDistortionFilter() {
        // Texture coordinates run from 0 to 1 on each axis, so 0.5,0.5 puts the stretch center in
        // the middle of the image.
        this(new PointF(0.5f, 0.5f));
    }

    public GPUImageStretchDistortionFilter(PointF center) {
        super(vertexShader, fragmentShader);
        _center = center;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The uniform can only be looked up once super.onInit has built the program, so the
        // location is read here.
        _centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        // This sends the stored center to the shader, which covers a center given to the
        // constructor before any program existed.
        setCenter(_center);
    }

    /**
     * The point is stored as well as sent, so a later onInit can apply it again.
     */
    public void setCenter(PointF newCenter) {
        _center = newCenter;
        setPoint(_centerLocation, _center);
    }
}
