package kd.bos.context;

/**
 * Stand-in for the host platform's request context: the current user.
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    /** Set-up: the current user's id. */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
