/*
 * Maps a firmwareupdate root whose inline child elements form a list of parts; strict = false lets
 * unknown elements pass.
 */
package unnamed;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "firmwareupdate", strict = false)
public class FirmwareUpdate {
    @ElementList(inline = true)
    private List<FirmwareFile> parts;

    public List<FirmwareFile> getParts() {
        return parts;
    }
}
