/**
 * Stand-in for the online community/ranking service's answer object (see NetService). It is not
 * the service's own code; it holds only what GameCanvas reads.
 */
public final class NetResponse {
    private int status;
    private String message;

    public NetResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /** 0 when the request succeeded, -1 when it failed. */
    public int getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }
}
