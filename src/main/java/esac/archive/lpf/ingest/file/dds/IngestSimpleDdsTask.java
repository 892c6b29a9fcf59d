package esac.archive.lpf.ingest.file.dds;

import esac.archive.lpf.common.model.transferobjects.DdsTO;
import esac.archive.lpf.ingest.helper.ServiceHelper;
import esac.archive.lpf.ingest.util.LpfIngestConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the task for ingesting a packet.
 */
public class IngestSimpleDdsTask implements Callable<String> {

	/**
	 * The masks needed to manage the bits with information
	 */
	private static final int MASK_1 = 0xFF;
	private static final int MASK_2 = 0xFFFF;
	/**
	 * As an int this mask is -1, so in the four-byte branch it widens to all ones and keeps the
	 * full 32-bit value instead of clearing it.
	 */
	private static final int MASK_4 = 0xFFFFFFFF;

	/**
	 * the packet line, its counter, the filename of the dds, its dataType and its repositoryPath
	 */
	private String line; // line
	private String counter; //packet counter
	private String filename; // dataset
	private String repositoryPath;
    private String dataType;
    private File temporaryDir; // this is just to control if is the temporary dir because in that case we don't need to make the ingestion

    /**
     * DateFormat to parse dates
     */
    private static final ThreadLocal<DateFormat> df_local = new ThreadLocal<DateFormat>()
    {
        @Override
        protected DateFormat initialValue()
        {
            // "DDD" is day of year, so a doy such as "2015032" parses to 1 February 2015.
            // SimpleDateFormat is not thread-safe, which is why each pool thread gets its own
            // copy.
            return new SimpleDateFormat("yyyyDDD");
        }
    };

	/**
	 * logger
	 *
	 */
    private Log logger = LogFactory.getLog(IngestSimpleDdsTask.class);


    /**
     *
     * @param inputFilename
     * @param inputDataType
     * @param inputRepositoryPath
     * @param inputTemporaryDir
     * @param inputLine
     * @param inputCounter
     */
    public IngestSimpleDdsTask(String inputFilename, String inputDataType, String inputRepositoryPath, File inputTemporaryDir, String inputLine, String inputCounter) {
    	this.line = inputLine; // line
    	this.counter = inputCounter; //packet counter
    	this.filename = inputFilename; // dataset
        this.dataType = inputDataType;
    	this.repositoryPath = inputRepositoryPath;
    	this.temporaryDir = inputTemporaryDir;
    }


    /**
     * performs the work
     */
    @Override
    public String call() throws Exception {
    	try{
    		String header = getHeader(line);

    		//Get the filepath
    		List<DdsTO> listDds  = createFilepath(line, counter, header);

    		//Store it to the TM
    		ingestSinglePacket(listDds);

    		// The counter is returned only after the file has been written and the packet handed
    		// on, so a returned value means the packet went through.
    		return counter;

    	}catch(Exception ex)
    	{
    		logger.info("Error ingesting the packet : "+ this.line);
    		ex.printStackTrace();
    		// Rethrowing makes the Future fail, and the submitter then stops the whole file.
    		throw ex;
    	}
    }


	/**
	 * Gets the header in a string, one "key = value" per line.
	 *
	 * The values are read from the hex line; the offsets are positions in the line
	 * (2 chars are a byte).
	 *
	 * @param line
	 * @return
	 */
	private String getHeader(String line) throws Exception{

		String header = "";

		try{

			// Offsets count hex characters, so 0..4 is two bytes and 8..16 is four. For example
			// "0100" read little endian gives 1.
			header = "c_tree = " + getLongInteger(line, 0, 4, true, MASK_2, 0)  + "\n";
			header += "access_flag = " + getLongInteger(line, 4, 6, true, MASK_1, 0)  + "\n";
			header += "sim_flag = " + getLongInteger(line, 6, 8, true, MASK_1, 0) + "\n";
			header += "ft_secs = " + getLongInteger(line, 8, 16, true, MASK_4, 0) + "\n";
			header += "ft_usecs = " + getLongInteger(line, 16, 24, true, MASK_4, 0) + "\n";
			header += "ct_secs = " + getLongInteger(line, 24, 32, true, MASK_4, 0) + "\n";
			header += "ct_usecs = " + getLongInteger(line, 32, 40, true, MASK_4, 0) + "\n";
			header += "create_id = " + getLongInteger(line, 40, 48, true, MASK_4, 0) + "\n";
			header += "sc_id = " + getLongInteger(line, 48, 52, true, MASK_2, 0) + "\n";
			header += "gs_id = " + getLongInteger(line, 52, 56, true, MASK_2, 0) + "\n";
			header += "size = " + getLongInteger(line, 56, 64, true, MASK_4, 0) + "\n";
			// Offsets 64..66 hold one byte split into two fields. Mask 15 keeps the low nibble,
			// and mask 240 with shift 4 takes the high one: 0x3A gives type 10 and version 3.
			header += "type = " + getLongInteger(line, 64, 66, true, 15, 0) + "\n";
			header += "version = " + getLongInteger(line, 64, 66, true, 240, 4) + "\n";
			// Offsets 66..68 hold one flag byte. Bit 5 is filing_flag, bit 4 is dist_flag, bits
			// 2-3 are timestamp and bits 0-1 are time_quality.
			header += "filing_flag = " + getLongInteger(line, 66, 68, true, 32, 5) + "\n";
			header += "dist_flag = " + getLongInteger(line, 66, 68, true, 16, 4) + "\n";
			header += "timestamp = " + getLongInteger(line, 66, 68, true, 12, 2) + "\n";
			header += "time_quality = " + getLongInteger(line, 66, 68, true, 3, 0) + "\n";
			header += "stream_id = " + getLongInteger(line, 68, 72,  true, MASK_2, 0) + "\n";
			header += "seq_counter = " + getLongInteger(line, 72, 80, true, MASK_4, 0) + "\n";
			header += "filing_key = " + getLongInteger(line, 80, 88, true, MASK_4, 0) + "\n";
			header += "retr_key1 = " + getLongInteger(line, 88, 92,  true, MASK_2, 0) + "\n";
			header += "retr_key2 = " + getLongInteger(line, 92, 96, true, MASK_2, 0) + "\n";
			header += "mission_id = " + getLongInteger(line, 96, 100, true, MASK_2, 0) + "\n";
			header += "context_id = " + getLongInteger(line, 100, 104, true, MASK_2, 0) + "\n";
			header += "domain_id = " + getLongInteger(line, 104, 108, true, MASK_2, 0) + "\n";
			header += "db_rel = " + getLongInteger(line, 108, 112, true, MASK_2, 0) + "\n";
			header += "db_iss = " + getLongInteger(line, 112, 116, true, MASK_2, 0) + "\n";
			header += "spare = " + getLongInteger(line, 116, 120, true, MASK_2, 0) + "\n";
			header += "validity = " + getLongInteger(line, 120, 128, true, MASK_4, 0) + "\n";
			header += "tpsd = " + getLongInteger(line, 128, 136, true, MASK_4, 0) + "\n";
			header += "route_id = " + getLongInteger(line, 136, 140, true, MASK_2, 0) + "\n";
			header += "pus_apid = " + getLongInteger(line, 140, 144, true, MASK_2, 0) + "\n";
			header += "pus_ssc = " + getLongInteger(line, 144, 148, true, MASK_2, 0) + "\n";
			header += "pus_service_type = " + getLongInteger(line, 148, 150, true, MASK_1, 0) + "\n";
			header += "pus_service_subtype = " + getLongInteger(line, 150, 152, true, MASK_1, 0) + "\n";

	// Some packets may not have these fields
			if (line.length() >= 180) {

				// From here on the values are big endian. 57344 is 0xE000, so shift 13 leaves the
				// top three bits of the 16-bit word.
				header += "version_number = " + getLongInteger(line, 152, 156, false, 57344, 13) + "\n";
				header += "type = " + getLongInteger(line, 152, 156, false, 4096, 12) + "\n";
				header += "data_field_header_flag = " + getLongInteger(line, 152, 156, false, 2048, 11) + "\n";
				header += "apid = " + getLongInteger(line, 152, 156, false, 2047, 0) + "\n";
				header += "grouping_flags = " + getLongInteger(line, 156, 160, false, 49152, 14) + "\n";
				header += "source_sequence_count = " + getLongInteger(line, 156, 160, false, 16383, 0) + "\n";
				header += "inner_packet_length = " + getLongInteger(line, 160, 164, false, MASK_2, 0) + "\n";
				header += "packet_error_control = " + getLongInteger(line, 164, 166, false, 112, 4) + "\n";
				header += "service_type = " + getLongInteger(line, 166, 168, false, MASK_1, 0) + "\n";
				header += "service_subtype = " + getLongInteger(line, 168, 170, false, MASK_1, 0) + "\n";
				// Ten characters make five bytes, which takes the big-endian branch. That branch
				// reads only the first four bytes and ignores the mask.
				header += "time = " + getLongInteger(line, 170, 180, false, MASK_4, 0) + "\n";

			}

		}catch(NumberFormatException pe){
			logger.info("Line not ingested because contains datatype errors: "+ this.line);
			throw new Exception("[ingestFile] File not ingested because it contains errors. Line is: "+ this.line);
		}

		return header;
	}



	/**
	 * Create the filepath for the current packet
	 * @param line
	 * @param counter
	 * @param header
	 * @return
	 * @throws Exception
	 */
	private List<DdsTO> createFilepath(String line, String counter, String header) throws Exception {

		// The filename contains the doy (dataset)
		String zipname = this.filename;

		// The repository path will contain the initial part without the division of the doy and the spid
		String zipRepoPath = this.repositoryPath;
		// The doy is the text between the first "_" and the first ".". For example "X_2015032.tgz"
		// gives "2015032". If either character is missing, or "." comes before "_", substring
		// throws.
		String doy = zipname.substring(zipname.indexOf("_") + 1, zipname.indexOf("."));

		// This is the same field as filing_key in the header, and it names the per-spid directory.
		String spid = Long.toString(getLongInteger(line, 80, 88, true, MASK_4, 0));

		// The value is seconds "." microseconds, the microseconds padded to six digits so that the
		// value reads as decimal seconds, for example "100.000005" for 100 s 5 us.
		String timestamp = Long.toString(getLongInteger(line, 8, 16, true, MASK_4, 0)) + "." + String.format("%06d", getLongInteger(line, 16, 24, true, MASK_4, 0));
		String creationTime = Long.toString(getLongInteger(line, 24, 32, true, MASK_4, 0)) + "." + String.format("%06d", getLongInteger(line, 32, 40, true, MASK_4, 0));

		// We create the repo directory and write the packet to the correct location
		String onlyRepo = zipRepoPath.substring(0, zipRepoPath.indexOf(this.dataType));

		String distributionPath = "TM/" + doy + "/" + spid ;
		String repositoryPath =  onlyRepo + distributionPath;
		// The counter is part of the name, so two packets with the same times and spid still get
		// different files, unless their counters repeat.
		String name = "TM_" + spid + "_" + timestamp + "_" + creationTime + "_" + counter;
		String fileId = name + ".dat";
		String fullPath = repositoryPath + "/" + fileId;

		File packet = new File(fullPath);

		//Create the directory if it not exists
		if (!packet.getParentFile().exists()) {
			packet.getParentFile().mkdirs();
		}

		//Check if the file already exits
		if (packet.exists() && !LpfIngestConstants.OVERWRITE_DATA) {
			throw new IllegalStateException("[ingestFile] Dds not ingested because the dds file exists and overwrite flag is deactivated");
		}

		packet.createNewFile();

		FileOutputStream fout = new FileOutputStream(fullPath);

		//Save the line
		try {
			fout.write(line.getBytes());

			fout.flush();
		} finally {
			fout.close();
		}

		//Get the size of the packet
		Long size = packet.length();

		logger.info("Full path " + fullPath);

		Date  initDate, endDate;
		try{
			// Seconds are multiplied by 1000 to get milliseconds for Date. For example "100.5"
			// becomes 100500 ms.
			Double init = Double.parseDouble(timestamp) * 1000;
			Double end = Double.parseDouble(creationTime) * 1000;
			initDate = new Date(init.longValue());
			endDate = new Date(end.longValue());
		}catch (NumberFormatException nfe){
			logger.info("Warning: Dates can not be extracted from header");
			throw new Exception("[ingestFile] File not ingested because it contains errors. Dates can not be extracted from header");
		}

		Date doyDate;
		try{
			doyDate = df_local.get().parse(doy);
		}catch ( ParseException pe )
		{
			logger.info("Warning: Doy can not be extracted");
			throw new Exception("[ingestFile] File not ingested because it contains errors. Doy can not be extracted");
		}

		List<DdsTO> listDds = new ArrayList<DdsTO>();
	    DdsTO ddsTO = new DdsTO();

	    ddsTO.setFileId(fileId);
	    ddsTO.setDistributionPath(distributionPath);
	    ddsTO.setRepository(repositoryPath);
	    ddsTO.setFilesize(size);
	    ddsTO.setName(name);
	    ddsTO.setSpid(spid);
	    ddsTO.setDoy(doyDate);
	    ddsTO.setInitDate(initDate);
	    ddsTO.setEndDate(endDate);
	    ddsTO.setHeaderfile(header);
	    listDds.add(ddsTO);

		return listDds;
	}



	/**
	 * Gets the long number of a line, it is important to note that
	 * the bits is checked to get the correct number once obtained the long number:
	 *
	 * num = num & mask
	 * num = num >> shift
	 *
	 * @param line
	 * @param init
	 * @param end
	 * @param littleEndian
	 * @param mask
	 * @param shift
	 * @return
	 */
	public long getLongInteger(String line, int init, int end, boolean littleEndian, int mask, int shift){

		//Get the size of the long
		int size = (end-init)/2; // 2 chars are a byte

		String bytes = line.substring(init,end);

		byte[] myNum = hexStringToByteArray(bytes);
		ByteBuffer buffer = ByteBuffer.wrap(myNum);

		if (littleEndian)
			buffer.order(ByteOrder.LITTLE_ENDIAN);

		Long flipped;

		if (size == 1){

			//int to avoid the negative numbers
			flipped = (long) (buffer.get() & mask) >> shift;

		}
		else if (size == 2) {

			// The two bytes are widened to four, and the upper bytes copy the sign of the byte at
			// index 1, so 0xFFFF becomes -1 before masking.
			ByteBuffer intBuffer = ByteBuffer.allocate(Integer.BYTES);
			intBuffer.put(myNum);

			// Fill the upper two bytes according to the sign bit
			if (unsignedByteToInt(buffer.get(1)) >= 128){
				intBuffer.put((byte) 0xFF);
				intBuffer.put((byte) 0xFF);
			}else{
				intBuffer.put((byte) 0x0);
				intBuffer.put((byte) 0x0);
			}

		    long i = 0;
		    int pos = 0;
		    if (littleEndian){
			    i += unsignedByteToInt(intBuffer.get(pos++)) << 0;
			    i += unsignedByteToInt(intBuffer.get(pos++)) << 8;
			    i += unsignedByteToInt(intBuffer.get(pos++)) << 16;
			    i += (long)unsignedByteToInt(intBuffer.get(pos++)) << 24;
		    } else {
			    // In big-endian order the first byte is the high byte of the low 16 bits. The
			    // padding bytes go to bits 16-31, so a mask of 65535 or smaller removes them.
			    i += unsignedByteToInt(intBuffer.get(pos++)) << 8;
			    i += unsignedByteToInt(intBuffer.get(pos++)) << 0;
			    i += (long)unsignedByteToInt(intBuffer.get(pos++)) << 24;
			    i += unsignedByteToInt(intBuffer.get(pos++)) << 16;
		    }

		    flipped = (i & mask) >> shift;


		}
		else if (size == 4){

			/**
			 * In this case it is correct to have a long (8 bytes) becase we get the 4 bytes we saved in the byte[]
			 */
		    long i = 0;
		    int pos = 0;
		    // The byte order here is always little endian and ignores the littleEndian flag.
		    i += unsignedByteToInt(buffer.get(pos++)) << 0;
		    i += unsignedByteToInt(buffer.get(pos++)) << 8;
		    i += unsignedByteToInt(buffer.get(pos++)) << 16;
		    i += (long)unsignedByteToInt(buffer.get(pos++)) << 24;

		    flipped = (i & mask) >> shift;

		}
		else if (size == 5){

			/**
			 * Only the first 4 bytes are read, big endian
			 */
		    long i = 0;
		    int pos = 0;
		    i += (long)unsignedByteToInt(buffer.get(pos++)) << 24;
		    i += unsignedByteToInt(buffer.get(pos++)) << 16;
		    i += unsignedByteToInt(buffer.get(pos++)) << 8;
		    i += unsignedByteToInt(buffer.get(pos++)) << 0;

		    flipped = i;

		}
		else
			flipped = -1L;


		return flipped;
	}



	/**
	 * This method takes a hex string as it arguments and returns a byte array. The method loops through the input hex string, two characters at a time,
	 * starting from the beginning.
	 *
	 * For example calling
	 *			    hexStringToByteArray("2F3A5C")
	 * would return
	 * 			    [0x2F, 0x3A, 0x5C]
	 *
	 * @param s
	 * @return
	 */
	 public static byte[] hexStringToByteArray(String s) {
		    int len = s.length();
		    byte[] data = new byte[len / 2];
		    // An odd-length string makes charAt(i+1) throw. A character that is not hex gives -1
		    // from Character.digit and so produces a wrong byte without any error.
		    for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
	 }

	//   the previous method will introduce a negative number where the sign is of the MSB in the byte.
	//   To solve this problem, we convert the byte to an integer so that the sign is removed
	/**
	 * This solve issue with the numbers introduced where sign is in the byte
	 *
	 * @param b
	 * @return
	 */
	public static int unsignedByteToInt(byte b) {
	    // Masking with 0xFF maps a byte of -1 to 255.
	    return b & 0xFF;
	}

	/**
	 * Sends the packet to the query manager service to be ingested
	 */
	private final void ingestSinglePacket(List<DdsTO> listDds) throws RemoteException, Exception {

		// we are not interested in ingesting the temporary files
		if (this.temporaryDir != null)
			return;

	    ServiceHelper.getQueryManagerService().doIngestDds(listDds, LpfIngestConstants.OVERWRITE_DATA);
	}


	/**
	 * @return the line
	 */
	public String getLine() {
		return line;
	}


	/**
	 * @param line the line to set
	 */
	public void setLine(String line) {
		this.line = line;
	}


	/**
	 * @return the counter
	 */
	public String getCounter() {
		return counter;
	}


	/**
	 * @param counter the counter to set
	 */
	public void setCounter(String counter) {
		this.counter = counter;
	}

}
