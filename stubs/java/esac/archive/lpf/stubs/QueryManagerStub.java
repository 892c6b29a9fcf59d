/*
 * Stand-in for the archive's query manager server, which can't be had here: it keeps what the
 * ingesters hand it in memory and logs each record it stores.
 */
package esac.archive.lpf.stubs;

import esac.archive.lpf.common.model.transferobjects.DdsTO;
import esac.archive.lpf.common.model.transferobjects.PackageDetailsTO;
import esac.archive.lpf.common.services.QueryManagerService;
import esac.archive.lpf.ingest.util.ConfigProperties;

import java.net.URI;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the archive's query manager server: holds the DDS records by fileId and the
 * package details by spid, in memory.
 */
public class QueryManagerStub implements QueryManagerService {

    private static Log logger = LogFactory.getLog(QueryManagerStub.class);
    private final Map<String, DdsTO> ddsByFileId = new HashMap<String, DdsTO>();
    private final Map<String, PackageDetailsTO> packageDetailsBySpid = new HashMap<String, PackageDetailsTO>();

    /**
     * Stores the DDS records by fileId and logs each.
     */
    @Override
    public synchronized void doIngestDds(List<DdsTO> ddsList, Boolean overwrite) {
        Map<String, DdsTO> received = new LinkedHashMap<String, DdsTO>();
        for (DdsTO dds : ddsList) {
            received.put(dds.getFileId(), dds);
        }
        store(ddsByFileId, received, overwrite);
        for (DdsTO dds : ddsList) {
            logger.info("Stored DDS fileId = " + dds.getFileId() + ", spid = " + dds.getSpid()
                            + ", doy = " + dds.getDoy() + ", init = " + dds.getInitDate()
                            + ", end = " + dds.getEndDate() + ", size = " + dds.getFilesize()
                            + ", header:\n" + dds.getHeaderfile());
        }
    }

    /**
     * Stores the package details by spid and logs each.
     */
    @Override
    public synchronized void doIngestPackageDetails(List<PackageDetailsTO> packageDetailsList,
                    Boolean overwrite) {
        Map<String, PackageDetailsTO> received = new LinkedHashMap<String, PackageDetailsTO>();
        for (PackageDetailsTO details : packageDetailsList) {
            received.put(details.getSpid(), details);
        }
        store(packageDetailsBySpid, received, overwrite);
        for (PackageDetailsTO details : packageDetailsList) {
            logger.info("Stored package details spid = " + details.getSpid() + ", type = "
                            + details.getType() + ", subtype = " + details.getSubtype() + ", name = "
                            + details.getName() + ", apid = " + details.getApid() + ", pidPi1 = "
                            + details.getPidPi1() + ", pidPi2 = " + details.getPidPi2()
                            + ", description = " + details.getDescription());
        }
    }

    /**
     * Adds the received records to those held, refusing them all when one key is already held and
     * overwrite is off.
     */
    private <T> void store(Map<String, T> held, Map<String, T> received, Boolean overwrite) {
        for (String key : received.keySet()) {
            if (held.containsKey(key) && !overwrite) {
                throw new IllegalStateException("Record " + key
                                + " is already held and the overwrite flag is deactivated");
            }
        }
        held.putAll(received);
    }

    /**
     * Creates an RMI registry on the port of lpf.queryManager.url and binds the stand-in at that
     * URL; it serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        String url = ConfigProperties.getProperty("lpf.queryManager.url");
        LocateRegistry.createRegistry(new URI(url).getPort());
        QueryManagerStub server = new QueryManagerStub();
        Naming.rebind(url, UnicastRemoteObject.exportObject(server, 0));
        logger.info("Query manager stand-in bound at " + url);
        synchronized (server) {
            server.wait();
        }
    }
}
