package esac.archive.lpf.ingest.file.packagedetails;

import esac.archive.lpf.common.model.transferobjects.PackageDetailsTO;
import esac.archive.lpf.ingest.file.AbstractLpfFile;
import esac.archive.lpf.ingest.helper.ServiceHelper;
import esac.archive.lpf.ingest.util.LpfIngestConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads a comma-separated package details file into transfer objects and hands them to the query
 * manager service for ingest.
 */
public class PackageDetailsFile extends AbstractLpfFile {
  private Log logger = LogFactory.getLog(PackageDetailsFile.class);
  
  private List<PackageDetailsTO> listPackageDetails;


  /**
   * Prepares all the information for ingest. <br>
   * This method could also return any object that
   * provides information on the ingest of the file.
   * 
   * If it throws any exception ther will be no ingest.
   */
  private final void preparePackageDetailsTOs() throws Exception {
    logger.info("Opening package details file [" + this.getFilePath() + "] to ingest...");

    File packageDetailsFile = new File(getFilePath());
    if (!packageDetailsFile.exists()) {
      throw new IllegalStateException("[ingestFile] Error looking for Package Details file ["
          + getFilePath() + "]. It does not exist!");
    } else {
      // prepare sources
      FileReader reader = new FileReader(getFilePath());
      BufferedReader br = new BufferedReader(reader);

      try {
        listPackageDetails = new ArrayList<PackageDetailsTO>();
        String line = null;
        // Any malformed line aborts the whole file, so a partial list is never sent for ingest.
        while ((line = br.readLine()) != null) {
          String[] token = line.split(",");
          // A line is skipped as a header when its first field contains "type", wherever it
          // appears in the file.
          if (token[0].contains("type")) {
            // ignore headers
            continue;
          }
          PackageDetailsTO packageDetailsTO = new PackageDetailsTO();
          // A line with fewer than eight fields raises ArrayIndexOutOfBoundsException, which this
          // catch does not handle; it still aborts the file.
          try {
            // names are with "" in the CSV file, so we remove it
            String name = token[2];
            name = name.replace("\"", "");
            // Splitting on plain commas means a quoted description that holds a comma is cut short
            // and shifts no later field, since index 7 is the last one read.
            String description = token[7];
            description = description.replace("\"", "");

            packageDetailsTO.setType(Short.parseShort(token[0]));// Short
            packageDetailsTO.setSubtype(Short.parseShort(token[1]));// Short
            packageDetailsTO.setName(name);
            // These parse calls only check the numeric fields; the transfer object keeps the raw
            // strings, so " 12" fails here while "007" passes and is stored as "007".
            Long.parseLong(token[3]); // spid
            Short.parseShort(token[4]); // apid
            Integer.parseInt(token[5]); // pidPi1
            Integer.parseInt(token[6]); // pidPi2
            packageDetailsTO.setSpid(token[3]);
            packageDetailsTO.setApid(token[4]);
            packageDetailsTO.setPidPi1(token[5]);
            packageDetailsTO.setPidPi2(token[6]);
            packageDetailsTO.setDescription(description);

            // Adding new packageDetails
            listPackageDetails.add(packageDetailsTO);
          } catch (NumberFormatException pe) {
            logger.info("Warning: Line not ingested because contains datatype errors: " + line);
            throw new Exception(
                "[descriptorProduct] File not ingested because it contains errors. Line is: " + line);
          }
        }
      } finally {
        reader.close();
        br.close();
      }
    }
  }

  /**
   * Do the actual ingestion of the file.
   * Throws an exception if something is wrong.
   */
  @Override
  public final void ingestFile() throws Exception {
    // first preload the sources and prepare everything before we
    // start re-ingesting
    preparePackageDetailsTOs();

    logger.debug("Sending package details file [" + this.getFilePath() + "] to ingest...");

    // The service is called only when no temporary directory is set; otherwise the file is parsed
    // for validation but nothing is ingested.
    if (getTemporaryDir() == null) {
      ServiceHelper.getQueryManagerService().doIngestPackageDetails(listPackageDetails,
          LpfIngestConstants.OVERWRITE_DATA);
    }
    // This is logged even when the ingest call was skipped.
    logger.info("Package Details ingested successfully. Overwrite flag: "
        + LpfIngestConstants.OVERWRITE_DATA);
  }

  /**
   * Obtain the path of the package details file
   */
  private final String getFilePath() throws Exception {
    // With a repository path of "/repo" and a file name of "pd.csv", this gives "/repo/pd.csv".
    return getRepositoryPath() + "/" + getFileName();
  }


}
