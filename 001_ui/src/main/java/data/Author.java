package data;

/**
 * An author of a module or of its executable: name, e-mail and web address.
 */
public class Author {

    public Author() {
        fullName = "";
        email = "";
        uri = "";
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName == null ? "" : fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email == null ? "" : email;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri == null ? "" : uri;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Author)) {
            return false;
        }
        Author a = (Author) obj;
        return a.fullName.equals(fullName) && a.email.equals(email) && a.uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    @Override
    public String toString() {
        return fullName;
    }

    private String fullName;
    private String email;
    private String uri;
}
