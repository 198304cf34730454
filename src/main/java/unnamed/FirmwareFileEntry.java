/*
 * Maps an XML element with a size attribute and a needbackup flag, where a needbackup of 1 means
 * true.
 */
package unnamed;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class FirmwareFileEntry {
    @Attribute(name = "size")
    private String size;
    @Attribute(name = "needbackup")
    private int needBackup;

    public int getMaxSize() {
        // Integer.decode accepts decimal, 0x-prefixed hex or leading-zero octal text, and throws
        // NumberFormatException otherwise.
        return Integer.decode(size);
    }

    public boolean isNeedBackUp() {
        return needBackup == 1;
    }
}
