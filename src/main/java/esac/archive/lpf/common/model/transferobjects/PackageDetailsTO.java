package esac.archive.lpf.common.model.transferobjects;

import java.io.Serializable;

/**
 * A packet type of the package details file as it is handed to the query manager service for ingest.
 */
public class PackageDetailsTO implements Serializable {

    /**
     * Service type of the packet.
     */
    private Short type;
    /**
     * Service subtype of the packet.
     */
    private Short subtype;
    /**
     * Name of the packet.
     */
    private String name;
    /**
     * Spid of the packet.
     */
    private String spid;
    /**
     * Apid of the packet.
     */
    private String apid;
    /**
     * First packet identification field.
     */
    private String pidPi1;
    /**
     * Second packet identification field.
     */
    private String pidPi2;
    /**
     * Description of the packet.
     */
    private String description;

    /**
     * @return the service type of the packet
     */
    public Short getType() {
        // Sent by value through RMI like DdsTO, with no serialVersionUID declared, so both ends
        // need the same shape of this class.
        return type;
    }

    /**
     * @param type the service type of the packet to set
     */
    public void setType(Short type) {
        // A boxed Short, null until set; a value here can only be -32768 to 32767.
        this.type = type;
    }

    /**
     * @return the service subtype of the packet
     */
    public Short getSubtype() {
        return subtype;
    }

    /**
     * @param subtype the service subtype of the packet to set
     */
    public void setSubtype(Short subtype) {
        this.subtype = subtype;
    }

    /**
     * @return the name of the packet
     */
    public String getName() {
        // Held without the CSV quotes: "HK report" in the file gives HK report.
        return name;
    }

    /**
     * @param name the name of the packet to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the spid of the packet
     */
    public String getSpid() {
        // Kept as a String, yet in the tests a line whose spid is not numeric fails the whole file
        // and hands nothing over.
        return spid;
    }

    /**
     * @param spid the spid of the packet to set
     */
    public void setSpid(String spid) {
        this.spid = spid;
    }

    /**
     * @return the apid of the packet
     */
    public String getApid() {
        return apid;
    }

    /**
     * @param apid the apid of the packet to set
     */
    public void setApid(String apid) {
        this.apid = apid;
    }

    /**
     * @return the first packet identification field
     */
    public String getPidPi1() {
        return pidPi1;
    }

    /**
     * @param pidPi1 the first packet identification field to set
     */
    public void setPidPi1(String pidPi1) {
        this.pidPi1 = pidPi1;
    }

    /**
     * @return the second packet identification field
     */
    public String getPidPi2() {
        return pidPi2;
    }

    /**
     * @param pidPi2 the second packet identification field to set
     */
    public void setPidPi2(String pidPi2) {
        this.pidPi2 = pidPi2;
    }

    /**
     * @return the description of the packet
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description of the packet to set
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
