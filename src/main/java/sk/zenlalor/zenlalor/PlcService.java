package sk.zenlalor.zenlalor;

import java.io.Serializable;

/**
 * Services of plc
 */
public class PlcService implements Serializable {
    /**
     * url of the service
     */
    public String url;
    /**
     * serial number of plc this service belongs to
     */
    public String serialNumber;
    /**
     * name of the service, used when no extra name is set
     */
    private String name;

    /**
     * name that was assigned by user while editing in settings
     */
    private String extraName;

    public String hash;
    /**
     * determines if service is hidden by the user via settings
     */
    private boolean hidden;

    public PlcService(String serialNumber, String url, String name, String hash) {
        this.serialNumber = serialNumber;
        this.url = url;
        this.name = name;
        this.hash = hash;
    }

    /**
     * Returns the user-assigned name whenever one is set, even if it is an empty string.
     */
    public String getName() {
        return hasExtraName()
                ? extraName
                : name;
    }

    /**
     * Only null counts as no extra name, so an empty string still replaces the base name.
     */
    public boolean hasExtraName(){
        return extraName != null;
    }

    public boolean isVisible() {
        return !hidden;
    }

    /**
     * Stored inverted, so a newly built service starts out visible.
     */
    public void setVisibility(boolean visible) {
        hidden = !visible;
    }

    /**
     * Copies every field, including the private hidden flag and extra name, so changing the copy
     * leaves the original alone.
     */
    @Override
    public PlcService clone() {
        PlcService ret = new PlcService(serialNumber, url, name, hash);
        ret.hidden = hidden;
        ret.extraName = extraName;
        return ret;
    }

    public void setExtraName(String name){
        extraName = name;
    }

}
