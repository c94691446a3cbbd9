// Stand-in for the maker's separate network diagnostics library, which no registry serves.
package lanvatix.entities;

/**
 * A parameter name and value, as listed in a diagnostics report.
 */
public class ParametersNameValue {
    private String name;
    private String value;

    public ParametersNameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
