package data;

/**
 * A citation of a module: free text, a DOI or a PubMed id.
 */
public class Citation {

    public Citation(String citationText) {
        this.citationText = citationText == null ? "" : citationText;
    }

    public String getCitationText() {
        return citationText;
    }

    @Override
    public Citation clone() {
        return new Citation(citationText);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Citation) && ((Citation) obj).citationText.equals(citationText);
    }

    @Override
    public int hashCode() {
        return citationText.hashCode();
    }

    @Override
    public String toString() {
        return citationText;
    }

    private String citationText;
}
