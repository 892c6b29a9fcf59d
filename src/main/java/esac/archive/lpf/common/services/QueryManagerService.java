package esac.archive.lpf.common.services;

import esac.archive.lpf.common.model.transferobjects.DdsTO;
import esac.archive.lpf.common.model.transferobjects.PackageDetailsTO;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The archive's query manager server, reached through Java RMI, which stores what the ingesters
 * hand it.
 */
public interface QueryManagerService extends Remote {

    /**
     * Stores the given TM packet files.
     *
     * @param ddsList the packet files to store
     * @param overwrite whether a packet file already held is replaced
     */
    void doIngestDds(List<DdsTO> ddsList, Boolean overwrite) throws RemoteException;

    /**
     * Stores the given packet types.
     *
     * @param packageDetailsList the packet types to store
     * @param overwrite whether a packet type already held is replaced
     */
    void doIngestPackageDetails(List<PackageDetailsTO> packageDetailsList, Boolean overwrite)
                    throws RemoteException;
}
