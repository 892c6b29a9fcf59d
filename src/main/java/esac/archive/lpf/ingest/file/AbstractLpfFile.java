package esac.archive.lpf.ingest.file;

import java.io.File;

/**
 * Base of the ingesters: holds where the file to ingest lies and what it is, as the start fills it
 * in, and lets each ingester do the ingest itself.
 */
public abstract class AbstractLpfFile {

    /**
     * The name of the file, without its folders.
     */
    private String fileName;
    /**
     * The folder that holds the file.
     */
    private String repositoryPath;
    /**
     * The folder that holds the file, relative to the repository root, e.g. TM/2015032/12345.
     */
    private String distributionPath;
    /**
     * The first folder of the distribution path, e.g. TM.
     */
    private String dataType;
    /**
     * The size of the file in bytes.
     */
    private Long fileSize;
    /**
     * When set, the file is only checked and nothing is handed to the query manager.
     */
    private File temporaryDir;

    /**
     * Ingests the file. Throws an exception if something is wrong.
     */
    public abstract void ingestFile() throws Exception;

    /**
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the file name to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the repository path
     */
    public String getRepositoryPath() {
        // Built by the start as repository dir + "/" + distribution path, e.g.
        // /repo/TM/2015032/12345, so it already includes the distribution path.
        return repositoryPath;
    }

    /**
     * @param repositoryPath the repository path to set
     */
    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    /**
     * @return the distribution path
     */
    public String getDistributionPath() {
        // Relative and without a trailing slash, as cut before the last slash of the file
        // argument.
        return distributionPath;
    }

    /**
     * @param distributionPath the distribution path to set
     */
    public void setDistributionPath(String distributionPath) {
        this.distributionPath = distributionPath;
    }

    /**
     * @return the data type
     */
    public String getDataType() {
        // Also chose this ingester: the class configured under the ingest prefix plus this value.
        return dataType;
    }

    /**
     * @param dataType the data type to set
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * @return the file size
     */
    public Long getFileSize() {
        // 0 when the file does not exist, since it comes from File.length.
        return fileSize;
    }

    /**
     * @param fileSize the file size to set
     */
    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the temporary directory, null when the file is to be ingested
     */
    public File getTemporaryDir() {
        return temporaryDir;
    }

    /**
     * @param temporaryDir the temporary directory to set
     */
    public void setTemporaryDir(File temporaryDir) {
        this.temporaryDir = temporaryDir;
    }
}
