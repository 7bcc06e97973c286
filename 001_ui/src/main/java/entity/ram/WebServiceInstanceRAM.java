package entity.ram;

/**
 * Instance of a web service node: one invocation and the reply it gave.
 */
public class WebServiceInstanceRAM extends InstanceRAM {

    static final long serialVersionUID = 1L;

    private String result;
    private long time_initialized;

    public WebServiceInstanceRAM() {
    }

    @Override
    public byte getNodeType() {
        return 4;
    }

    /**
     * A completed invocation counts as successful when its result is set and is not "true" (the
     * server stores true for a failed call; a client keeps "" for a successful one).
     */
    @Override
    public int getStatus() {
        if (time_cancelled > 0) {
            return 8;
        }
        if (time_completed > 0) {
            return (result != null && !Boolean.parseBoolean(result)) ? 3 : 4;
        }
        if (time_started > 0) {
            return 2;
        }
        if (time_initialized > 0) {
            return 6;
        }
        return 0;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getTime_initialized() {
        return time_initialized;
    }

    public void setTime_initialized(long time_initialized) {
        this.time_initialized = time_initialized;
    }
}
