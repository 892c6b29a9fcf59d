/*
 * Turns one DDS file from the repository into a single DdsTO and hands it to the query manager
 * service for ingestion. ingestFile drives the flow. First, prepareDdsTOs checks that the file
 * exists, takes the spid and the start and end times from underscore-separated tokens of the file
 * name, and takes the day of year from a segment of the distribution path. It then reads each line
 * as hexadecimal text and renders its fields as a "name = value" header string. Field values come
 * from getLongInteger, which converts a slice of hex characters with hexStringToByteArray,
 * rebuilds an integer, then masks and shifts it. listDds is the state shared between prepareDdsTOs
 * and ingestFile, so preparation must run first.
 */
package esac.archive.lpf.ingest.file.dds;

import esac.archive.lpf.common.model.transferobjects.DdsTO;
import esac.archive.lpf.ingest.file.AbstractLpfFile;
import esac.archive.lpf.ingest.helper.ServiceHelper;
import esac.archive.lpf.ingest.util.LpfIngestConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DdsFile extends AbstractLpfFile {

    private Log logger = LogFactory.getLog(DdsFile.class);
    /**
     * Shared by every instance; parses seven characters as a four-digit year followed by a
     * three-digit day of year.
     */
    private static SimpleDateFormat SDF_DOY = new SimpleDateFormat("yyyyDDD");
    private static final int MASK_1 = 0x000000FF;
    private static final int MASK_2 = 0x0000FFFF;
    /**
     * As an int this is all ones, which widens to a long of all ones when ANDed with the long
     * values in getLongInteger, so every bit of a four-byte value is kept.
     */
    private static final int MASK_4 = 0xFFFFFFFF;
    /**
     * Replaced with a new empty list on each preparation and given exactly one DdsTO only if the
     * whole file is read without error.
     */
    private List<DdsTO> listDds;
    

    private final void prepareDdsTOs() throws Exception {
        logger.info("Opening dds file [" + this.getFilePath() + "] to ingest...");
        File ddsFile = new File(this.getFilePath());
        if (!ddsFile.exists()) {
            throw new IllegalStateException("[ingestFile] Error looking for DDS file "
                            + "[" + this.getFilePath() + "]. It does not exist!");
        }
        FileReader reader = new FileReader(this.getFilePath());
        BufferedReader br = new BufferedReader(reader);
        this.listDds = new ArrayList<DdsTO>();
        DdsTO ddsTO = new DdsTO();
        ddsTO.setFileId(this.getFileName());
        ddsTO.setDistributionPath(this.getDistributionPath());
        ddsTO.setRepository(this.getRepositoryPath());
        ddsTO.setFilesize(this.getFileSize());

        // Get spid, init date and end date from file name.
        String name = this.getFileName();
        // Is there an extension?. Delete it
        if (name.lastIndexOf('.') != -1) {
            // Everything from the last dot onward is cut off, so the name is expected to carry an
            // extension; the stripped name is also what gets stored in the DdsTO.
            name = name.substring(0, name.lastIndexOf('.'));
        }
        // The name needs at least four underscore-separated tokens: index 1 is the spid, and
        // indexes 2 and 3 are start and end times in seconds. For example, a_42_10.5_20.25.dat
        // gives spid 42 and times 10500 and 20250 ms after the epoch.
        String[] token = name.split("_");
        String spid = token[1];
        try {
            // Only checks that the spid is numeric; the string form is what is stored.
            Long.parseLong(spid);
        } catch (NumberFormatException nfe) {
            logger.info("Warning: Name contains errors. Spid can not be extracted from " + name);
            throw new Exception("[ddsFile] File not ingested because it contains errors. "
                            + "Spid can not be extracted from " + name);
        }

        Date initDate;
        Date endDate;
        try {
            // Seconds may be fractional; multiplying by 1000 and truncating with longValue gives
            // milliseconds, so 10.5 becomes 10500.
            Double init = Double.parseDouble(token[2]) * 1000;
            Double end = Double.parseDouble(token[3]) * 1000;
            initDate = new Date(init.longValue());
            endDate = new Date(end.longValue());
        } catch (NumberFormatException nfe) {
            logger.info("Warning: Name contains errors. Dates can not be extracted from " + name);
            throw new Exception("[ddsFile] File not ingested because it contains errors. "
                            + "Dates can not be extracted from " + name);
        }

        // Get doy from distribution path.
        String[] folders = this.getDistributionPath().split("/");
        Date doy;
        try {
            // folders[1] is the text between the first and second slash, which is the first folder
            // when the path starts with a slash; it must begin with a yyyyDDD value.
            doy = SDF_DOY.parse(folders[1]);
        } catch (ParseException pe) {
            logger.info("Warning: Distribution path contains errors. Doy can not be extracted from "
                            + this.getDistributionPath());
            throw new Exception("[ddsFile] File not ingested because it contains errors. "
                            + "Doy can not be extracted from " + this.getDistributionPath());
        }
        logger.info("repository path " + this.getRepositoryPath());
        String header = "";
        String line;
        // Each line is one record of hex text, and header is rebuilt from scratch for every line,
        // so the DdsTO keeps the fields of the last line; an empty file leaves header empty.
        while ((line = br.readLine()) != null) {
            logger.info("Line is: " + line);
            try {
                // Offsets count hex characters, two per byte, so 0..4 is the first two bytes; the
                // first 152 characters (76 bytes) are decoded little-endian and must be present on
                // every line.
                header = "c_tree = " + this.getLongInteger(line, 0, 4, true, MASK_2, 0) + "\n";
                header = header + "access_flag = " + this.getLongInteger(line, 4, 6, true, MASK_1, 0) + "\n";
                header = header + "sim_flag = " + this.getLongInteger(line, 6, 8, true, MASK_1, 0) + "\n";
                header = header + "ft_secs = " + this.getLongInteger(line, 8, 16, true, MASK_4, 0) + "\n";
                header = header + "ft_usecs = " + this.getLongInteger(line, 16, 24, true, MASK_4, 0) + "\n";
                header = header + "ct_secs = " + this.getLongInteger(line, 24, 32, true, MASK_4, 0) + "\n";
                header = header + "ct_usecs = " + this.getLongInteger(line, 32, 40, true, MASK_4, 0) + "\n";
                header = header + "create_id = " + this.getLongInteger(line, 40, 48, true, MASK_4, 0) + "\n";
                header = header + "sc_id = " + this.getLongInteger(line, 48, 52, true, MASK_2, 0) + "\n";
                header = header + "gs_id = " + this.getLongInteger(line, 52, 56, true, MASK_2, 0) + "\n";
                header = header + "size = " + this.getLongInteger(line, 56, 64, true, MASK_4, 0) + "\n";
                // type and version share one byte as its low and high nibble, so byte 0x35 gives
                // type 5 and version 3.
                header = header + "type = " + this.getLongInteger(line, 64, 66, true, 0x0000000F, 0) + "\n";
                header = header + "version = " + this.getLongInteger(line, 64, 66, true, 0x000000F0, 4) + "\n";
                // These four fields share the byte at 66..68: bit 5, bit 4, bits 2-3 and bits 0-1.
                // Byte 0x2D (binary 101101) yields filing_flag 1, dist_flag 0, timestamp 3 and
                // time_quality 1.
                header = header + "filing_flag = " + this.getLongInteger(line, 66, 68, true, 0x00000020, 5) + "\n";
                header = header + "dist_flag = " + this.getLongInteger(line, 66, 68, true, 0x00000010, 4) + "\n";
                header = header + "timestamp = " + this.getLongInteger(line, 66, 68, true, 0x0000000C, 2) + "\n";
                header = header + "time_quality = " + this.getLongInteger(line, 66, 68, true, 0x00000003, 0) + "\n";
                header = header + "stream_id = " + this.getLongInteger(line, 68, 72, true, MASK_2, 0) + "\n";
                header = header + "seq_counter = " + this.getLongInteger(line, 72, 80, true, MASK_4, 0) + "\n";
                header = header + "filing_key = " + this.getLongInteger(line, 80, 88, true, MASK_4, 0) + "\n";
                header = header + "retr_key1 = " + this.getLongInteger(line, 88, 92, true, MASK_2, 0) + "\n";
                header = header + "retr_key2 = " + this.getLongInteger(line, 92, 96, true, MASK_2, 0) + "\n";
                header = header + "mission_id = " + this.getLongInteger(line, 96, 100, true, MASK_2, 0) + "\n";
                header = header + "context_id = " + this.getLongInteger(line, 100, 104, true, MASK_2, 0) + "\n";
                header = header + "domain_id = " + this.getLongInteger(line, 104, 108, true, MASK_2, 0) + "\n";
                header = header + "db_rel = " + this.getLongInteger(line, 108, 112, true, MASK_2, 0) + "\n";
                header = header + "db_iss = " + this.getLongInteger(line, 112, 116, true, MASK_2, 0) + "\n";
                header = header + "spare = " + this.getLongInteger(line, 116, 120, true, MASK_2, 0) + "\n";
                header = header + "validity = " + this.getLongInteger(line, 120, 128, true, MASK_4, 0) + "\n";
                header = header + "tpsd = " + this.getLongInteger(line, 128, 136, true, MASK_4, 0) + "\n";
                header = header + "route_id = " + this.getLongInteger(line, 136, 140, true, MASK_2, 0) + "\n";
                header = header + "pus_apid = " + this.getLongInteger(line, 140, 144, true, MASK_2, 0) + "\n";
                header = header + "pus_ssc = " + this.getLongInteger(line, 144, 148, true, MASK_2, 0) + "\n";
                header = header + "pus_service_type = " + this.getLongInteger(line, 148, 150, true, MASK_1, 0) + "\n";
                header = header + "pus_service_subtype = " + this.getLongInteger(line, 150, 152, true, MASK_1, 0) + "\n";
                // The packet fields after the 152-character header are decoded only when the line
                // carries at least 28 more characters, and they are read big-endian.
                if (line.length() >= 180) {
                    // The first two packet bytes hold a three-bit version number, type, data field
                    // header flag and an 11-bit apid; 0x0812 gives data_field_header_flag 1 and
                    // apid 18.
                    header = header + "version_number = " + this.getLongInteger(line, 152, 156, false, 0x0000E000, 13) + "\n";
                    header = header + "type = " + this.getLongInteger(line, 152, 156, false, 0x00001000, 12) + "\n";
                    header = header + "data_field_header_flag = " + this.getLongInteger(line, 152, 156, false, 0x00000800, 11) + "\n";
                    header = header + "apid = " + this.getLongInteger(line, 152, 156, false, 0x000007FF, 0) + "\n";
                    header = header + "grouping_flags = " + this.getLongInteger(line, 156, 160, false, 0x0000C000, 14) + "\n";
                    header = header + "source_sequence_count = " + this.getLongInteger(line, 156, 160, false, 0x00003FFF, 0) + "\n";
                    header = header + "inner_packet_length = " + this.getLongInteger(line, 160, 164, false, MASK_2, 0) + "\n";
                    header = header + "packet_error_control = " + this.getLongInteger(line, 164, 166, false, 0x00000070, 4) + "\n";
                    header = header + "service_type = " + this.getLongInteger(line, 166, 168, false, MASK_1, 0) + "\n";
                    header = header + "service_subtype = " + this.getLongInteger(line, 168, 170, false, MASK_1, 0) + "\n";
                    // Ten characters give size 5, so getLongInteger builds the value from the
                    // first four bytes only and ignores mask and shift.
                    header = header + "time = " + this.getLongInteger(line, 170, 180, false, MASK_4, 0) + "\n";
                }
            } catch (NumberFormatException pe) {
                logger.info("Warning: Line not ingested because contains datatype errors: " + line);
                throw new Exception("[descriptorProduct] File not ingested because it contains errors. "
                + "Line is: " + line);
            }

        }
        reader.close();
        br.close();

        // Reached only after every line decoded; any exception above leaves listDds empty.
        ddsTO.setName(name);
        ddsTO.setSpid(spid);
        ddsTO.setDoy(doy);
        ddsTO.setInitDate(initDate);
        ddsTO.setEndDate(endDate);
        ddsTO.setHeaderfile(header);

        this.listDds.add(ddsTO);
    }

    // Decodes the hex characters line[init, end) as an integer, then applies mask and shift.
    public long getLongInteger(String line, int init, int end, boolean littleEndian,
                    int mask, int shift) {
        // size is the byte count; only sizes 1, 2, 4 and 5 are decoded, and any other size returns
        // -1.
        int size = (end - init) / 2;
        String bytes = line.substring(init, end);
        byte[] myNum = this.hexStringToByteArray(bytes);
        ByteBuffer buffer = ByteBuffer.wrap(myNum);
        // Only single bytes are read from buffer below, so the byte order of the result comes from
        // the explicit shifts in each branch.
        if (littleEndian) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        Long flipped = -1L;
        if (size == 1) {
            // The byte is sign-extended to int before the AND, so the mask also strips the sign
            // bits: byte F3 with mask 0xF0 and shift 4 gives 15.
            flipped = (long) (buffer.get() & mask) >> shift;
        } else if (size == 2) {
            ByteBuffer intBuffer = ByteBuffer.allocate(Integer.BYTES);
            intBuffer.put(myNum);
            // The two bytes are padded to four with 0xFF or 0x00 according to the high bit of the
            // second byte; with MASK_2 the padding is masked away again.
            if (unsignedByteToInt(buffer.get(1)) >= 128) {
                intBuffer.put((byte) 0xFF);
                intBuffer.put((byte) 0xFF);
            } else {
                intBuffer.put((byte) 0x00);
                intBuffer.put((byte) 0x00);
            }
            long i=0;
            int pos = 0;
            // First byte lowest, so hex 3412 gives 0x1234 = 4660; FF80 is padded to 0xFFFF80FF,
            // and MASK_2 leaves 0x80FF = 33023.
            if(littleEndian){
                i += unsignedByteToInt(intBuffer.get(pos++)) << 0;
                i += unsignedByteToInt(intBuffer.get(pos++)) << 8;
                i += unsignedByteToInt(intBuffer.get(pos++)) << 16;
                // The cast to long before shifting by 24 keeps 0xFF << 24 positive instead of
                // wrapping to a negative int.
                i += (long) unsignedByteToInt(intBuffer.get(pos++)) << 24;
            }
            else{
                // The first byte is the high byte of the low half, so hex 0812 gives 0x0812, which
                // mask 0x07FF turns into 18.
                i += unsignedByteToInt(intBuffer.get(pos++)) << 8;
                i += unsignedByteToInt(intBuffer.get(pos++)) << 0;
                i += (long) unsignedByteToInt(intBuffer.get(pos++)) << 24;
                i += unsignedByteToInt(intBuffer.get(pos++)) << 16;
            }
            flipped =  ((i & mask)) >> shift;
        } else if (size == 4) {
            long i=0;
            int pos = 0;
            // Bytes are assembled least significant first whatever the littleEndian flag says: hex
            // 78563412 gives 0x12345678 = 305419896.
            i += unsignedByteToInt(buffer.get(pos++)) << 0;
            i += unsignedByteToInt(buffer.get(pos++)) << 8;
            i += unsignedByteToInt(buffer.get(pos++)) << 16;
            i += (long) unsignedByteToInt(buffer.get(pos++)) << 24;
            flipped =  ((i & mask)) >> shift;
        } else if (size == 5) {
            long i=0;
            int pos = 0;
            // Only the first four of the five bytes are used, most significant first, without mask
            // or shift: hex 0000012C05 gives 300.
            i += (long) unsignedByteToInt(buffer.get(pos++)) << 24;
            i += unsignedByteToInt(buffer.get(pos++)) << 16;
            i += unsignedByteToInt(buffer.get(pos++)) << 8;
            i += unsignedByteToInt(buffer.get(pos++)) << 0;
            flipped = i;
        }
        return flipped;
    }

    /**
     * Needs an even-length string: each pair of characters becomes one byte, so A1 gives (10 << 4)
     * + 1 = 161, stored as the signed byte -95. A non-hex character makes Character.digit return
     * -1, which produces a wrong byte rather than an exception.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                            + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static int unsignedByteToInt(byte b) {
        // Widens a byte to the range 0..255 without sign extension, so -95 becomes 161.
        return b & 0xFF;
    }

    @Override
    public final void ingestFile() throws Exception {
        this.prepareDdsTOs();
        logger.debug("Sending dds file [" + this.getFilePath() + "] to ingest...");
        if (this.getTemporaryDir() == null) {
            ServiceHelper.getQueryManagerService()
                            .doIngestDds(this.listDds, LpfIngestConstants.OVERWRITE_DATA);
        }
        logger.info("DDS ingested successfully. Overwrite flag: "
                        + LpfIngestConstants.OVERWRITE_DATA);
    }

    private final String getFilePath() throws Exception {
        // The file is looked up directly under the repository path, not under the distribution
        // path.
        return this.getRepositoryPath() + "/" + this.getFileName();
    }
}
