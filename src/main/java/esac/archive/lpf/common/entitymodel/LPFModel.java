package esac.archive.lpf.common.entitymodel;

/**
 * The model of the archive, shared by the whole ingest as a single instance.
 */
public class LPFModel {

    /**
     * The single instance.
     */
    private static final LPFModel INSTANCE = new LPFModel();

    /**
     * Only getInstance creates the model.
     */
    private LPFModel() {
    }

    /**
     * @return the single instance of the model
     */
    public static LPFModel getInstance() {
        // Created when the class loads, so every caller gets the same object without locking.
        return INSTANCE;
    }
}
