package util.ida;

import java.io.Serializable;

/**
 * What the server tells a client about an IDA download.
 */
public abstract class IDAEvent implements Serializable {
	static final long serialVersionUID = 1L;
}
