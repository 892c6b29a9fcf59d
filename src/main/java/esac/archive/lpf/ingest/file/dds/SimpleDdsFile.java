package esac.archive.lpf.ingest.file.dds;

import esac.archive.lpf.ingest.file.AbstractLpfFile;
import esac.archive.lpf.ingest.util.LpfIngestConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SimpleDdsFile represents the class to ingest
 * the GZIPED dds xml file into the database
 * 
 * 
 */
public class SimpleDdsFile extends AbstractLpfFile {

    /**
     * XML element for PktRawResponseElement
     */
    private static final String PTK_ELEMENT_ELEMENT = "PktRawResponseElement";
    /**
     * XML element for Packet
     */
    private static final String PTK_ELEMENT = "Packet";
    /**
     * attribute for the packet id
     */
    private static final String PTK_ID_ATTR = "packetID";
    private Log logger = LogFactory.getLog(SimpleDdsFile.class);
    private ExecutorService executorService;
    private boolean finishExecution = false;

    /*
     * Creates a Thread Executor service with the number of threads configured.
     * When the queue is full the task is run by the calling thread.
     */
    public SimpleDdsFile() {

        logger.info("Configuring threads number to: " + Integer.valueOf(LpfIngestConstants.NUMBER_THREADS));

        int numThreads = Integer.valueOf(LpfIngestConstants.NUMBER_THREADS);

        // The queue is small and rejected tasks run on the caller, so the reader can never get far
        // ahead of the workers.
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(8);

        RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();

        executorService = new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS, queue,
                rejectedExecutionHandler);
    }

    /**
     * Unzip and untar the dds and then submit every packet of the
     * extracted xml file to be ingested
     */
    private final void prepareDdsTOs() throws Exception {
        logger.info("Opening dds file [" + this.getFilePath() + "] to ingest...");

        File ddsFile = new File(this.getFilePath());

        if (!ddsFile.exists()) {
            throw new IllegalStateException("[ingestFile] Error looking for DDS file [" + this.getFilePath()
                    + "]. It does not exist!");
        }

        // unzip and untar
        String filename = null;
        try {
            filename = unZipTarFile(getFilePath());
            logger.info("DDS xml filename is: " + filename);
        } catch (IOException ioe) {
            throw new IllegalStateException("[ingestFile] Error making the unzip.untar for DDS file ["
                    + this.getFilePath() + "]");
        }

        // Read the xml file
        FileInputStream fileInputStream = new FileInputStream(filename);

        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(fileInputStream);

        String counter = "";

        while (xmlStreamReader.hasNext()) {
            int eventCode = xmlStreamReader.next();

            if (XMLStreamReader.START_ELEMENT == eventCode
                    && xmlStreamReader.getLocalName().equalsIgnoreCase(PTK_ELEMENT_ELEMENT)) {
                // The packetID attribute is looked up by name. Without it, the counter from the
                // previous element is kept, which is "" at the start.
                if (xmlStreamReader.getAttributeValue(null, PTK_ID_ATTR) != null) {
                    counter = xmlStreamReader.getAttributeValue(null, PTK_ID_ATTR);
                }

                while (xmlStreamReader.hasNext()) {
                    eventCode = xmlStreamReader.next();

                    if (XMLStreamReader.END_ELEMENT == eventCode
                            && xmlStreamReader.getLocalName().equalsIgnoreCase(PTK_ELEMENT_ELEMENT)) {
                        break;
                    }

                    if (XMLStreamReader.START_ELEMENT == eventCode
                            && xmlStreamReader.getLocalName().equalsIgnoreCase(PTK_ELEMENT)) {
                        // Packet tags
                        String line = xmlStreamReader.getElementText();

                        try {
                        	IngestSimpleDdsTask ddsTask = new IngestSimpleDdsTask(this.getFileName(), this.getDataType(), this.getRepositoryPath(), this.getTemporaryDir(), line, counter);
                        	submitImportTask(ddsTask);
                        } catch (Exception ex) {
                            logger.info("Error ingesting the packet: " + line);
                            xmlStreamReader.close();
                            fileInputStream.close();
                            File file = new File(filename);
                            if (file.exists()) {
                                // The extracted XML file is deleted before rethrowing, so a failed
                                // run leaves no extracted file behind.
                                file.delete();
                            }
                            throw ex;
                        }
                    }
                }
            }
        }

        xmlStreamReader.close();
        fileInputStream.close();

        //Remove the extracted xml file
        File file = new File(filename);
        if (file.exists()) {
            file.delete();
        }

    }


    /**
     * This method submits to the executorservice the current packet to import
     *
     * If one of them fails then the system does not continue to import
     *
     * @param task
     * @throws Exception
     */
	private void submitImportTask (Callable<String> task) throws Exception
	{

		// Once one task has failed, later submissions are skipped without notice. The executor has
		// also been shut down, and submitting to it would be rejected.
		if (!finishExecution){

			Future<String> counterSubmitted = executorService.submit(task);
			try {
				// waits for the task to finish and gets all exceptions
				// thrown by the thread if the task (i.e. callable)
				// terminated with an exception.
				// And we have to finish the execution if one has gone wrong
				counterSubmitted.get();
			} catch (ExecutionException ex) {
				finishExecution = true;
				logger.info("Error from the thread");
				executorService.shutdown();
				throw ex;
			} catch (InterruptedException e) {
				logger.info("Interrupted");
				// The interrupt is passed up, so the file is not taken as ingested.
				e.printStackTrace();
				throw e;
			}
		}

	}


    /**
     * @return filepath
     */
    private final String getFilePath() throws Exception {
        return this.getRepositoryPath() + "/" + this.getFileName();
    }

    private final String unZipTarFile(String inputFile) throws IOException {
        logger.info("Ungzip and untar of file: " + inputFile);
        String name = null;
        TarArchiveInputStream tarInput = new TarArchiveInputStream(
                new GzipCompressorInputStream(new FileInputStream(inputFile)));

        TarArchiveEntry currentEntry = tarInput.getNextTarEntry();
        // Entries are extracted relative to the working directory, and any entry that resolves
        // outside it is refused.
        File baseDir = new File(".").getCanonicalFile();

        while (currentEntry != null) {
            name = currentEntry.getName();
            File outputFile = new File(currentEntry.getName());
            if (!outputFile.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
                tarInput.close();
                throw new IOException("Archive entry is outside of the extraction directory: " + name);
            }

            byte[] btoRead = new byte[1024];
            BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(outputFile));

            int len = 0;
            while ((len = tarInput.read(btoRead)) != -1) {
                bout.write(btoRead, 0, len);
            }

            bout.close();
            btoRead = null;

            currentEntry = tarInput.getNextTarEntry();
        }

        tarInput.close();

        // Only the last entry's name is returned, so the archive is expected to hold the XML as
        // its final or only entry. For an empty archive the result is null.
        return name;
    }

    /**
     * Unzips and untars the dds file and ingests each of the packets it contains
     */
    @Override
    public final void ingestFile() throws Exception {
        logger.debug("Sending dds file [" + this.getFilePath() + "] to ingest...");

        try {
            prepareDdsTOs();
        } finally {
            // The pool's threads are released whether the ingest succeeded or failed.
            executorService.shutdown();
        }

        logger.info("DDS ingested successfully. Overwrite flag: " + LpfIngestConstants.OVERWRITE_DATA);
    }

}
