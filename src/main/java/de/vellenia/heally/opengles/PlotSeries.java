package de.vellenia.heally.opengles;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import de.vellenia.device.ChannelDescriptor;
import de.vellenia.protocol.parse.ValueDecoder;
import de.vellenia.protocol.parse.ValueListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Ring buffer of interleaved (x, y) vertices. Each slot's x is fixed and y is overwritten at head.
 * The buffer is drawn as GL line strips.
 */
public class PlotSeries implements ValueListener {

    private FloatBuffer vertexBuffer;

    private final int program;
    private       int capacity;
    private       int count;
    private       int head;

    float minValue;
    float maxValue;
    float scale;
    float offset;

    byte          channel;
    ValueDecoder  decoder;
    float[]       color    = new float[]{ 1.0f, 0.2f, 228f/1024f, 1.0f };
    float[]       mvpMatrix = new float[16];


    /**
     * Must run with a current GL context, since it compiles and links shaders.
     */
    public PlotSeries(ChannelDescriptor channel, float seconds, int color) {
        this.color[0] = (float) Color.red  (color) / 255f;
        this.color[1] = (float) Color.green(color) / 255f;
        this.color[2] = (float) Color.blue (color) / 255f;
        this.color[3] = (float) Color.alpha(color) / 255f;

        this.channel    = channel.getKind();
        this.scale      = channel.getScale();
        this.offset     = channel.getBitWeight();
        // Capacity is getSampleRate() times seconds, rounded. For example, 250 and 4 give 1000 slots
        // and an 8000-byte direct buffer that GL reads in place.
        this.capacity  = Math.round(channel.getSampleRate() * seconds);
        // Create empty buffer
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                capacity * 2 * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // set the cursor position to the beginning of the buffer
        vertexBuffer.position(0);

        decoder       = new ValueDecoder();
        this.head     = 0;
        this.count    = 0;
        // Sentinels, so the first value becomes both minimum and maximum.
        minValue      = Float.MAX_VALUE;
        maxValue      = -Float.MAX_VALUE;

        // Absolute puts leave the position at 0, where glVertexAttribPointer starts reading. The x
        // values never change afterwards.
        for (int x=0; x < capacity; ++x) {
            // Initialize x values
            vertexBuffer.put( 2*x, x / channel.getSampleRate());
        }

        int vertexShader   = compileShader( GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;" +
                "attribute vec4 vPosition;" +
                "void main() {" +
                "  gl_Position = vPosition * uMVPMatrix;" +
                "}");
        int fragmentShader = compileShader( GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;"+
                "uniform vec4 vColor;" +
                "void main() {" +
                "  gl_FragColor = vColor;" +
                "}");

        program = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(program, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(program, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(program);                  // create OpenGL ES program executables

        updateProjection();
    }

    public static int compileShader(int type, String spec) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, spec);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void addValue(float value) {
        vertexBuffer.put( 2*head + 1, value);
        // Within one lap the range only widens, and each new extreme reprojects at once.
        if (value < minValue) {
            minValue = value;
            updateProjection();
        }
        if (value > maxValue) {
            maxValue = value;
            updateProjection();
        }

        // On each wrap the range is recomputed from the whole buffer, so overwritten extremes stop
        // stretching the plot.
        if (++head >= capacity) {
            head = 0;
            // TODO Cleaner solution would be to maintain sliding window minima/maxima structure.
            maxValue = -Float.MAX_VALUE;
            minValue = Float.MAX_VALUE;
            for (int i=0; i < capacity; ++i) {
                float y = vertexBuffer.get(2 * i + 1);
                if (y < minValue) {
                    minValue = y;
                }
                if (y > maxValue) {
                    maxValue = y;
                }
            }
            updateProjection();
        }

        // count saturates at capacity, and draw uses it to tell written slots from unwritten ones.
        if (count < capacity) {
            ++count;
        }
    }

    private void updateProjection() {
        Matrix.setIdentityM(mvpMatrix, 0);
        float margin = 8;
        float step = 1f/scale;
        float tMin = 0f;
        float tMax = vertexBuffer.get(2 * (capacity - 1));
        float xMargin = 0f; // Margin for x coordinate.
        // margin * step equals eight raw counts, since values are divided by the same scale. It
        // also keeps yLen nonzero when all values are equal.
        float yMin    = minValue - margin * step; // Range for logical y coordinate.
        float yMax    = maxValue + margin * step;
        float tLen    = (tMax - xMargin) - tMin;
        float yLen    = yMax - yMin;
        // The shader computes vPosition * uMVPMatrix, so the translations go in elements 3 and 7.
        // This maps [tMin, tMax] and [yMin, yMax] onto [-1, 1].
        mvpMatrix[0]  = 2f/tLen;              mvpMatrix [ 3] = -(tMin + tMax)/tLen;
        mvpMatrix[5]  = 2f/yLen;              mvpMatrix [ 7] = -(yMax + yMin)/yLen;
        mvpMatrix[10] = 1f;                   mvpMatrix [11] = 0f;
    }

    public void draw() {
        // Fewer than two points make no line, and by the second point min and max hold real
        // values.
        if (count < 2) {
            return;
        }

        GLES20.glUseProgram(program);
        int positionIndex = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionIndex);
        GLES20.glVertexAttribPointer(positionIndex, 2, GLES20.GL_FLOAT, false, 2*4, vertexBuffer);

        int colorIndex = GLES20.glGetUniformLocation(program, "vColor");
        int mvpIndex   = GLES20.glGetUniformLocation(program, "uMVPMatrix");

        GLES20.glUniform4fv(colorIndex, 1, color, 0);
        GLES20.glUniformMatrix4fv( mvpIndex, 1, false, mvpMatrix, 0 );

        // Leave a gap of a twentieth of the buffer ahead of the write position.
        int c = head + capacity/20;
        // Example with capacity 1000: head 300 gives c 350, drawing [0,300) and, after a wrap,
        // [350,1000). Head 980 gives c 30, drawing [30,980).
        if ( c >= capacity ) {
            c = c - capacity;
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, c, head - c);
        } else {
            if ( head > 0) {
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, head - 0);
            }
            // Before the first wrap count equals head, so this tail stays hidden until written.
            if ( c < count ) {
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, c, capacity - c);
            }
        }
    }

    @Override
    public void handle(byte channel, int data) {
        // Each series owns its decoder, which is fed only this channel's data.
        if ( channel != this.channel)
            return;
        this.decoder .decode( channel, data);
        switch (this.decoder.type) {
            case  1:
            case  2:
                // For example, raw 1100, offset 100 and scale 10 give 100.
                addValue(( this.decoder.value - offset ) / scale);
                break;
            // Type 3 carries two samples.
            case  3:
                addValue(( this.decoder.value - offset ) / scale);
                addValue(( this.decoder.address - offset) / scale);
                break;
            // All other decoder types are ignored.
            default:
        }
    }
}
