package esac.archive.lpf.common.model.transferobjects;

import java.io.Serializable;
import java.util.Date;

/**
 * A TM packet file as it is handed to the query manager service for ingest.
 */
public class DdsTO implements Serializable {

    /**
     * File name, with its extension.
     */
    private String fileId;
    /**
     * Folder of the file relative to the repository root.
     */
    private String distributionPath;
    /**
     * Folder that holds the file.
     */
    private String repository;
    /**
     * Size of the file in bytes.
     */
    private Long filesize;
    /**
     * File name without its extension.
     */
    private String name;
    /**
     * Spid of the packet.
     */
    private String spid;
    /**
     * Day of year of the packet.
     */
    private Date doy;
    /**
     * Start time of the packet.
     */
    private Date initDate;
    /**
     * End time of the packet.
     */
    private Date endDate;
    /**
     * Header fields of the packet, one key = value a line.
     */
    private String headerfile;

    /**
     * @return the file name, with its extension
     */
    public String getFileId() {
        // Sent by value through RMI; with no serialVersionUID declared, the ingest and the query
        // manager must both use the same shape of this class.
        return fileId;
    }

    /**
     * @param fileId the file name, with its extension to set
     */
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * @return the folder of the file relative to the repository root
     */
    public String getDistributionPath() {
        // No trailing slash, e.g. TM/2015032/12345 in the tests.
        return distributionPath;
    }

    /**
     * @param distributionPath the folder of the file relative to the repository root to set
     */
    public void setDistributionPath(String distributionPath) {
        this.distributionPath = distributionPath;
    }

    /**
     * @return the folder that holds the file
     */
    public String getRepository() {
        return repository;
    }

    /**
     * @param repository the folder that holds the file to set
     */
    public void setRepository(String repository) {
        this.repository = repository;
    }

    /**
     * @return the size of the file in bytes
     */
    public Long getFilesize() {
        // A boxed Long, so null until set; the test's 180-character packet file gives 180.
        return filesize;
    }

    /**
     * @param filesize the size of the file in bytes to set
     */
    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    /**
     * @return the file name without its extension
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the file name without its extension to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the spid of the packet
     */
    public String getSpid() {
        return spid;
    }

    /**
     * @param spid the spid of the packet to set
     */
    public void setSpid(String spid) {
        this.spid = spid;
    }

    /**
     * @return the day of year of the packet
     */
    public Date getDoy() {
        // The day at local midnight: folder 2015032 parses with yyyyDDD to 1 February 2015.
        return doy;
    }

    /**
     * @param doy the day of year of the packet to set
     */
    public void setDoy(Date doy) {
        // The Date itself is kept, not a copy, so changing it later changes this record.
        this.doy = doy;
    }

    /**
     * @return the start time of the packet
     */
    public Date getInitDate() {
        // Milliseconds only: the test packet's start of 100 s 5 us arrives as 100000.
        return initDate;
    }

    /**
     * @param initDate the start time of the packet to set
     */
    public void setInitDate(Date initDate) {
        this.initDate = initDate;
    }

    /**
     * @return the end time of the packet
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * @param endDate the end time of the packet to set
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * @return the header fields of the packet, one key = value a line
     */
    public String getHeaderfile() {
        // E.g. spacecraft id 0x8001 appears as the line "sc_id = 32769".
        return headerfile;
    }

    /**
     * @param headerfile the header fields of the packet, one key = value a line to set
     */
    public void setHeaderfile(String headerfile) {
        this.headerfile = headerfile;
    }
}
