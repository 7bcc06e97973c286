package entity.ram;

/**
 * Instance of a conditional node: the evaluated condition and its result.
 */
public class ConditionalInstanceRAM extends InstanceRAM {

    static final long serialVersionUID = 1L;

    private boolean result;

    public ConditionalInstanceRAM() {
    }

    @Override
    public byte getNodeType() {
        return 3;
    }

    /**
     * 100 for a true and 101 for a false result once evaluated, 8 when cancelled, 2 while being
     * evaluated.
     */
    @Override
    public int getStatus() {
        if (time_cancelled > 0) {
            return 8;
        }
        if (time_completed > 0) {
            return result ? 100 : 101;
        }
        if (time_started > 0) {
            return 2;
        }
        return 0;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
