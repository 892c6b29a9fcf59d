package esac.archive.lpf.ingest.helper;

import esac.archive.lpf.common.services.QueryManagerService;
import esac.archive.lpf.ingest.util.ConfigProperties;

import java.rmi.Naming;

/**
 * Gives the ingesters the services of the archive.
 */
public class ServiceHelper {

    /**
     * Looks the query manager service up at the RMI URL configured as lpf.queryManager.url.
     *
     * @return the query manager service
     */
    public static QueryManagerService getQueryManagerService() throws Exception {
        // A new lookup on each call; an unbound name or unreachable registry throws.
        return (QueryManagerService) Naming.lookup(ConfigProperties.getProperty("lpf.queryManager.url"));
    }
}
