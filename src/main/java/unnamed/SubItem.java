/*
 * Maps an XML sub element to an object holding its required name attribute, returned by getName.
 */
package unnamed;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "sub")
public class SubItem {
    @Attribute(name = "name")
    private String name;

    public String getName() {
        return name;
    }
}
