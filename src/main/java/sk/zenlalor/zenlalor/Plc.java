package sk.zenlalor.zenlalor;

import java.io.Serializable;

/**
 * Represents one Plc
 */
public class Plc  implements Serializable{
    /**
     * name of plc
     */
    public String name;
    /**
     * serial number of plc
     */
    public String serialNumber;

    /**
     * Both fields stay public and mutable, and are saved as part of a serialized list.
     */
    public Plc(String name, String serialNumber) {
        this.name = name;
        this.serialNumber = serialNumber;
    }

}
