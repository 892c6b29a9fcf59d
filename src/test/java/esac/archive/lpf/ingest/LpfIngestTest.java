package esac.archive.lpf.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import esac.archive.lpf.common.model.transferobjects.DdsTO;
import esac.archive.lpf.common.model.transferobjects.PackageDetailsTO;
import esac.archive.lpf.common.services.QueryManagerService;
import esac.archive.lpf.ingest.util.ConfigProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ingest jobs, started as the program starts them, handing their records over RMI to a query
 * manager service of the test's own at the configured URL.
 */
public class LpfIngestTest {

    /**
     * A 180-character packet: times 100 s 5 us and 200 s 7 us, spacecraft id 0x8001, filing key
     * 12345, apid 700 and time 123456.
     */
    private static final String PACKET = "00000000" + "64000000" + "05000000" + "C8000000" + "07000000"
                    + zeros(8) + "0180" + zeros(28) + "39300000" + zeros(64) + "0ABC" + zeros(14) + "0001E24000";
    /**
     * The name gives spid 12345 (a non-numeric one fails), start and end in seconds with
     * microseconds, and packet id 1; the folders give doy 2015032.
     */
    private static final String TM_FILE = "TM/2015032/12345/TM_12345_100.000005_200.000007_1.dat";
    /**
     * Its folder DDS/2015032 gives the doy under which the packets are written, TM/2015032/12345.
     */
    private static final String DDS_FILE = "DDS/2015032/DDS_2015032.tgz";
    private static final String CSV_FILE = "PACKAGE_DETAILS/package_details.csv";
    private static final String CSV_HEADER = "type,subtype,name,spid,apid,pidPi1,pidPi2,description\n";

    /**
     * Records what the ingesters hand to the query manager.
     */
    public static class RecordingService implements QueryManagerService {
        /**
         * CopyOnWriteArrayList because RMI calls arrive on RMI threads while the test reads the
         * lists on its own.
         */
        private final List<DdsTO> dds = new CopyOnWriteArrayList<DdsTO>();
        private final List<PackageDetailsTO> packageDetails = new CopyOnWriteArrayList<PackageDetailsTO>();

        /**
         * Records the DDS records.
         */
        @Override
        public void doIngestDds(List<DdsTO> ddsList, Boolean overwrite) {
            dds.addAll(ddsList);
        }

        /**
         * Records the package details.
         */
        @Override
        public void doIngestPackageDetails(List<PackageDetailsTO> packageDetailsList, Boolean overwrite) {
            packageDetails.addAll(packageDetailsList);
        }
    }

    /**
     * Static so the one exported object outlives each test instance; clearService empties it
     * between tests.
     */
    private static final RecordingService SERVICE = new RecordingService();

    @Rule
    public TemporaryFolder repository = new TemporaryFolder();

    /**
     * Creates an RMI registry at the configured URL and binds the recording service there.
     */
    @BeforeClass
    public static void bindService() throws Exception {
        String url = ConfigProperties.getProperty("lpf.queryManager.url");
        // The URL must name a port, as URI.getPort gives -1 otherwise; a second registry on that
        // port in one JVM would fail, hence once per class.
        LocateRegistry.createRegistry(new URI(url).getPort());
        Naming.rebind(url, UnicastRemoteObject.exportObject(SERVICE, 0));
    }

    /**
     * Forgets what earlier tests handed over.
     */
    @Before
    public void clearService() {
        SERVICE.dds.clear();
        SERVICE.packageDetails.clear();
    }

    /**
     * @return the given number of zero characters
     */
    private static String zeros(int count) {
        // new char[count] is all '\0', so replace yields count '0' characters.
        return new String(new char[count]).replace('\0', '0');
    }

    /**
     * Writes a file of the repository.
     */
    private void write(String path, String content) throws Exception {
        File file = new File(repository.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the DDS archive: one XML holding two packets, with packet ids 1 and 2.
     */
    private void writeDdsArchive() throws Exception {
        String packet = "<PktRawResponseElement packetID=\"%s\"><Packet>" + PACKET + "</Packet></PktRawResponseElement>";
        byte[] xml = ("<?xml version=\"1.0\"?><Response>" + String.format(packet, "1")
                        + String.format(packet, "2") + "</Response>").getBytes(StandardCharsets.UTF_8);
        File archive = new File(repository.getRoot(), DDS_FILE);
        archive.getParentFile().mkdirs();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(
                        new GzipCompressorOutputStream(new FileOutputStream(archive)));
        TarArchiveEntry entry = new TarArchiveEntry("DDS_2015032.xml");
        // The entry size must be set before writing, or TarArchiveOutputStream rejects the bytes
        // beyond it.
        entry.setSize(xml.length);
        tar.putArchiveEntry(entry);
        tar.write(xml);
        tar.closeArchiveEntry();
        tar.close();
    }

    /**
     * Ingests the files from the test's repository.
     */
    private int ingest(String... files) {
        String[] args = new String[files.length + 1];
        args[0] = repository.getRoot().getPath();
        System.arraycopy(files, 0, args, 1, files.length);
        return LpfIngest.ingest(args);
    }

    /**
     * The packets of a DDS archive are written under TM/doy/spid and each handed over; the
     * extracted XML is removed and the pool's threads end.
     */
    @Test
    public void ddsArchiveWritesAndHandsOverEachPacket() throws Exception {
        writeDdsArchive();
        assertEquals(0, ingest(DDS_FILE));
        String dir = repository.getRoot() + "/TM/2015032/12345/";
        assertEquals(PACKET, new String(Files.readAllBytes(new File(repository.getRoot(), TM_FILE).toPath())));
        assertTrue(new File(dir + "TM_12345_100.000005_200.000007_2.dat").exists());
        assertFalse(new File("DDS_2015032.xml").exists());
        assertEquals(2, SERVICE.dds.size());
        assertEquals("TM/2015032/12345", SERVICE.dds.get(0).getDistributionPath());
        // 100 s 5 us arrives as 100000 ms; the microseconds are dropped.
        assertEquals(100000L, SERVICE.dds.get(0).getInitDate().getTime());
        assertTrue(SERVICE.dds.get(0).getHeaderfile().contains("sc_id = 32769\n"));
        // Names starting with pool- come from the default thread factory of Executors; each such
        // thread must end within 5 s.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /**
     * A TM packet file gives one record from its name, folders and line.
     */
    @Test
    public void tmPacketFileHandsOverOneRecord() throws Exception {
        write(TM_FILE, PACKET);
        assertEquals(0, ingest(TM_FILE));
        assertEquals(1, SERVICE.dds.size());
        DdsTO dds = SERVICE.dds.get(0);
        assertEquals("12345", dds.getSpid());
        // yyyyDDD reads 2015032 as day 32 of 2015, 1 February, at local midnight.
        assertEquals(new SimpleDateFormat("yyyyDDD").parse("2015032"), dds.getDoy());
        assertEquals(100000L, dds.getInitDate().getTime());
        assertEquals(200000L, dds.getEndDate().getTime());
        // 180 is the character length of PACKET, read back as the file's size.
        assertEquals(Long.valueOf(180), dds.getFilesize());
        // From PACKET: 0180 read low byte first is 0x8001 = 32769; 39300000 is 0x3039 = 12345;
        // 0ABC keeps 700 in its low 11 bits; 0001E240 is 123456.
        assertTrue(dds.getHeaderfile().contains("sc_id = 32769\n"));
        assertTrue(dds.getHeaderfile().contains("filing_key = 12345\n"));
        assertTrue(dds.getHeaderfile().contains("apid = 700\n"));
        assertTrue(dds.getHeaderfile().contains("time = 123456\n"));
    }

    /**
     * Each line of a package details file but its header gives one record, without quotes.
     */
    @Test
    public void packageDetailsFileHandsOverEachLine() throws Exception {
        write(CSV_FILE, CSV_HEADER + "3,25,\"HK report\",12345,700,1,2,\"Housekeeping\"\n"
                        + "5,1,\"Event\",12346,700,3,4,\"Normal event\"\n");
        assertEquals(0, ingest(CSV_FILE));
        assertEquals(2, SERVICE.packageDetails.size());
        PackageDetailsTO details = SERVICE.packageDetails.get(0);
        assertEquals("HK report", details.getName());
        assertEquals("Housekeeping", details.getDescription());
        assertEquals(Short.valueOf((short) 25), details.getSubtype());
        assertEquals("12346", SERVICE.packageDetails.get(1).getSpid());
    }

    /**
     * A missing file fails, and the next file is still ingested.
     */
    @Test
    public void missingFileFailsAndNextGoesOn() throws Exception {
        write(CSV_FILE, CSV_HEADER + "3,25,\"HK report\",12345,700,1,2,\"Housekeeping\"\n");
        // TM_FILE is not written, so it fails; status is 1 though CSV_FILE after it succeeds.
        assertEquals(1, ingest(TM_FILE, CSV_FILE));
        assertTrue(SERVICE.dds.isEmpty());
        assertEquals(1, SERVICE.packageDetails.size());
    }

    /**
     * A line with a bad number fails the whole package details file.
     */
    @Test
    public void badNumberInPackageDetailsHandsNothingOver() throws Exception {
        write(CSV_FILE, CSV_HEADER + "3,25,\"HK report\",12345,700,1,2,\"Housekeeping\"\n"
                        + "5,1,\"Event\",spid,700,3,4,\"Normal event\"\n");
        assertEquals(1, ingest(CSV_FILE));
        assertTrue(SERVICE.packageDetails.isEmpty());
    }

    /**
     * A packet file whose name gives no numeric spid fails.
     */
    @Test
    public void packetFileWithoutNumericSpidFails() throws Exception {
        // The folder still holds 12345, so the spid is taken from the name, not the folders.
        String file = "TM/2015032/12345/TM_abc_100.5_200.7_1.dat";
        write(file, PACKET);
        assertEquals(1, ingest(file));
        assertTrue(SERVICE.dds.isEmpty());
    }

    /**
     * With overwrite off, a DDS archive whose packets were already written fails.
     */
    @Test
    public void packetAlreadyWrittenFailsWithOverwriteOff() throws Exception {
        writeDdsArchive();
        assertEquals(0, ingest(DDS_FILE));
        assertEquals(1, ingest(DDS_FILE));
        assertEquals(2, SERVICE.dds.size());
    }

    /**
     * With a temporary directory the files are checked and the archive's packets written, the
     * first of them then read as a TM file, but nothing is handed over.
     */
    @Test
    public void temporaryDirHandsNothingOver() throws Exception {
        writeDdsArchive();
        write(CSV_FILE, CSV_HEADER + "3,25,\"HK report\",12345,700,1,2,\"Housekeeping\"\n");
        // TM_FILE exists only because the DDS archive, earlier in the list, writes it; the order
        // matters.
        assertEquals(0, LpfIngest.ingest(new String[] {"-t", repository.newFolder().getPath(),
            repository.getRoot().getPath(), DDS_FILE, TM_FILE, CSV_FILE}));
        assertTrue(new File(repository.getRoot(), TM_FILE).exists());
        assertTrue(SERVICE.dds.isEmpty());
        assertTrue(SERVICE.packageDetails.isEmpty());
    }

    /**
     * A data type with no configured class fails.
     */
    @Test
    public void dataTypeWithoutClassFails() throws Exception {
        // OTHER has no configured class, so IllegalStateException is thrown and counted as status
        // 1.
        write("OTHER/file.dat", PACKET);
        assertEquals(1, ingest("OTHER/file.dat"));
    }
}
