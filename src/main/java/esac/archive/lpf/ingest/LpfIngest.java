package esac.archive.lpf.ingest;

import esac.archive.lpf.ingest.file.AbstractLpfFile;
import esac.archive.lpf.ingest.util.ConfigProperties;
import esac.archive.lpf.ingest.util.LpfIngestConstants;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the ingest: each file given is ingested by the class configured for its data type.
 */
public class LpfIngest {

    private static Log logger = LogFactory.getLog(LpfIngest.class);

    /**
     * Ingests the files given and exits with the status of {@link #ingest(String[])}.
     */
    public static void main(String[] args) {
        // Status 0, 1 or 2 reaches the shell as returned by ingest.
        System.exit(ingest(args));
    }

    /**
     * Ingests the files given as [-t TEMPORARY_DIR] REPOSITORY_DIR FILE..., each FILE relative to
     * REPOSITORY_DIR with its data type as first folder. A failed file is logged and the next goes
     * on.
     *
     * @return 0 when every file was ingested, 1 when any failed, 2 on wrong usage
     */
    public static int ingest(String[] args) {
        File temporaryDir = null;
        int first = 0;
        // -t is read only as the first argument, and only with a value after it.
        if (args.length > 1 && args[0].equals("-t")) {
            temporaryDir = new File(args[1]);
            first = 2;
        }
        if (args.length - first < 2) {
            logger.info("Usage: LpfIngest [-t TEMPORARY_DIR] REPOSITORY_DIR FILE...");
            return 2;
        }
        int status = 0;
        for (int i = first + 1; i < args.length; i++) {
            try {
                ingestFile(args[first], args[i], temporaryDir);
            } catch (Exception ex) {
                // Any exception, a missing class included, is logged and marks status 1; later
                // files still run.
                logger.info("Error ingesting file [" + args[i] + "]: " + ex.getMessage());
                status = 1;
            }
        }
        return status;
    }

    /**
     * Creates the ingester configured for the data type of the file, fills it in and ingests the
     * file.
     */
    private static void ingestFile(String repositoryDir, String file, File temporaryDir) throws Exception {
        // A file with no slash throws here, counted as a failure; TM/2015032/12345/x.dat gives
        // TM/2015032/12345 and data type TM.
        String distributionPath = file.substring(0, file.lastIndexOf('/'));
        String dataType = distributionPath.split("/")[0];
        String className = ConfigProperties.getProperty(LpfIngestConstants.INGEST_PREFIX_PROP + dataType);
        if (className == null) {
            throw new IllegalStateException("No ingest class is configured for data type " + dataType);
        }
        // The class must extend AbstractLpfFile and have an accessible no-argument constructor.
        AbstractLpfFile lpfFile = (AbstractLpfFile) Class.forName(className).getDeclaredConstructor().newInstance();
        lpfFile.setFileName(file.substring(file.lastIndexOf('/') + 1));
        lpfFile.setDistributionPath(distributionPath);
        lpfFile.setRepositoryPath(repositoryDir + "/" + distributionPath);
        lpfFile.setDataType(dataType);
        // File.length gives 0 for a missing file.
        lpfFile.setFileSize(new File(repositoryDir, file).length());
        lpfFile.setTemporaryDir(temporaryDir);
        lpfFile.ingestFile();
    }
}
