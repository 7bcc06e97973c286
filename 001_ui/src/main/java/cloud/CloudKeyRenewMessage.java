/*
 * Serializable message that names the user, password and host for a cloud key renewal, with a flag
 * to force one. Equality and hashing use only the three strings, so two requests for the same
 * account are equal whatever forceRenew says.
 */
package cloud;

import java.io.Serializable;

public class CloudKeyRenewMessage implements Serializable
    {
    static final long serialVersionUID = 1;

    public String username;
    public String password;
    public String host;
    public boolean forceRenew = false;

    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 97 * hash + (this.password != null ? this.password.hashCode() : 0);
        hash = 97 * hash + (this.username != null ? this.username.hashCode() : 0);
        hash = 97 * hash + (this.host != null ? this.host.hashCode() : 0);
        // forceRenew is left out, as in equals, so a forced renewal finds the running renewer.
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj instanceof CloudKeyRenewMessage)
            {
            CloudKeyRenewMessage that = (CloudKeyRenewMessage) obj;
            // This object's username, password and host must be non-null here, because equals
            // calls their methods directly, while hashCode allows nulls.
            return this.username.equals(that.username) && this.password.equals(that.password) && this.host.equals(that.host);
            }
        return false;
        }


}
