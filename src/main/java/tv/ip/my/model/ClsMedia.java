package tv.ip.my.model;

import android.widget.TextView;

/**
 * One item of the cloud-stream media library or playlist. A server item has the server's file id;
 * an item not yet uploaded has the absolute path of its local file as id.
 */
public class ClsMedia {

    public enum MediaType {
        RECORDERED_AUDIO,
        RECORDERED_VIDEO,
        UPLOADED_AUDIO,
        UPLOADED_VIDEO
    }

    /**
     * The order matters: the library shows the progress box for every status before
     * UPLOAD_COMPLETED, and the resend button for UPLOAD_FAILED, which comes after it.
     */
    public enum Status {
        TRANSCODING,
        TRANSCODE_COMPLETE,
        UPLOADING,
        UPLOAD_COMPLETED,
        UPLOAD_FAILED,
        CLS_SAVED
    }

    private String id;
    private String title;
    /** In seconds. */
    private long duration;
    private MediaType type = MediaType.UPLOADED_VIDEO;
    private Status status = Status.CLS_SAVED;
    private long timestamp;
    private String channel;
    /** In the playlist. */
    private boolean selected;
    /** The position in the playlist: orders grow along the list. */
    private long order;
    /** The row text that shows the upload percentage, while that row is on screen. */
    private transient TextView progressTxt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public TextView getProgressTxt() {
        return progressTxt;
    }

    public void setProgressTxt(TextView progressTxt) {
        this.progressTxt = progressTxt;
    }
}
