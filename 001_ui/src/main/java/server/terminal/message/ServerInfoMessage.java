/*
 * Reports two version strings, one for the pipeline and one for the operating system, under a
 * command type chosen by the caller. Both are set at construction, and only getters are exposed
 * for them.
 */
package server.terminal.message;

import messaging.AbstractMessage;

public class ServerInfoMessage extends AbstractMessage
{
    
    public ServerInfoMessage(String source, String sink, String operation, String plVersion, String osVersion)
    {
        super(source, sink, operation);
        this.plVersion = plVersion;
        this.osVersion = osVersion;
    }

    public String getPipelineVersion() { return plVersion; }
    
    public String getOSVersion() { return osVersion; }
    
    private String plVersion;
    private String osVersion;
    
    static final long serialVersionUID = 1;
}
