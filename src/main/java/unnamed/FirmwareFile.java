package unnamed;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One part of the update config, e.g.
 * <pre>
 * &lt;part id="16" description="prompt tones"&gt;
 *     &lt;settings size="0x10000" needbackup="0"/&gt;
 *     &lt;sub name="a.bin"/&gt;
 * &lt;/part&gt;
 * </pre>
 * description and the sub items may be left out.
 */
@Root(name = "part")
public class FirmwareFile {
    /**
     * id and settings are required, so a part missing either fails to deserialize.
     */
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "description", required = false)
    private String description;
    @Element(name = "settings")
    private FirmwareFileEntry settings;
    /**
     * Inline list of sub elements. It stays null when there are none.
     */
    @ElementList(inline = true, entry = "sub", required = false)
    private List<SubItem> subItems;

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public FirmwareFileEntry getSettings() {
        return settings;
    }

    /**
     * Null when the part lists no sub items.
     */
    public List<SubItem> getSubItems() {
        return subItems;
    }
}
