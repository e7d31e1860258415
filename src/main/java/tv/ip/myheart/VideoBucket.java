package tv.ip.myheart;

/**
 * One video frame from the engine: a raw BGRA picture (width, height, stride) or a coded
 * H264/H265/VP9 access unit (length bytes), starting at offset in data.
 */
public class VideoBucket {

    public enum Type {BGRA, H264, H265, VP9}

    private Type type;
    private byte[] data;
    private int offset;
    private int length;
    private int width;
    private int height;
    private int stride;
    private long timestamp;
    private long captureTimestamp;

    /**
     * A raw frame. With copy false the bucket keeps the engine's array, which the engine may reuse
     * after the callback returns; with true it keeps its own copy of the frame's bytes.
     */
    public void init(byte[] data, int offset, int width, int height, int stride, long timestamp,
                     long captureTimestamp, boolean copy) {
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.length = stride * height;
        this.timestamp = timestamp;
        this.captureTimestamp = captureTimestamp;
        setData(data, offset, this.length, copy);
    }

    /** A coded frame of length bytes. */
    public void init(byte[] data, int offset, int length, long captureTimestamp) {
        this.length = length;
        this.captureTimestamp = captureTimestamp;
        setData(data, offset, length, false);
    }

    private void setData(byte[] data, int offset, int length, boolean copy) {
        if (copy && data != null) {
            int size = Math.max(0, Math.min(length, data.length - offset));
            this.data = new byte[size];
            System.arraycopy(data, offset, this.data, 0, size);
            this.offset = 0;
        } else {
            this.data = data;
            this.offset = offset;
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getStride() {
        return stride;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getCaptureTimestamp() {
        return captureTimestamp;
    }
}
