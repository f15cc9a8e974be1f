/*
 * Keeps an in-memory record of which numbered images and screens are cached as files under a
 * per-domain directory, and keeps that record in step with the disk. Callers set the base
 * directory first, then the domain, then the baseline and sketch values, because every path is
 * built from baseDirectory and domain. setBaseline either rebuilds the image record from the
 * Images directory or purges it and writes a new Baseline file. setSketchTimestamp rebuilds the
 * screen record from Screens file names and deletes stale ones. cacheImage and cacheScreen only
 * update the arrays and never touch the disk.
 */
package com.lorveria.utils;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lorveria.simbleeformobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Singleton that tracks which numbered images and screens exist on disk under
 * baseDirectory/LorveriaUI/<domain>, in its Images and Screens subdirectories. Images use numbers 1
 * to 31 and screens use 0 to 7.
 */
public class LorveriaCacheManager {

    private static final String TAG = LorveriaCacheManager.class.getSimpleName();

    private static LorveriaCacheManager instance = null;

    private static final String SIMBLEEUI_IMAGE_BASE_NAME = "Image";
    private static final String SIMBLEEUI_BASELINE_FILENAME = "Baseline";
    private static final String SIMBLEEUI_ROOT_DIRECTORY = "LorveriaUI";
    private static final String SIMBLEEUI_SCREEN_DIRECTORY = "Screens";
    private static final String SIMBLEEUI_IMAGE_DIRECTORY = "Images";

    /**
     * Image numbers 1 to 31 map to array index number - 1, while screen numbers are used as the
     * index directly, so screens fill slots 0 to 7.
     */
    private static final int LORVERIA_IMAGE_CACHE_SIZE = 31;
    private static final int LORVERIA_SCREEN_CACHE_SIZE = 8;

    // Current stuff
    private String baseDirectory;
    private String domain;
    private long baseline;
    /**
     * sketchHash and sketchTimestamp form the first two parts of every screen file name, and
     * setSketchTimestamp uses them to decide which screen files are current.
     */
    private long sketchTimestamp;
    private int sketchHash;

    private CachedImage[] cachedImages = new CachedImage[LORVERIA_IMAGE_CACHE_SIZE];
    private CachedScreen[] cachedScreens = new CachedScreen[LORVERIA_SCREEN_CACHE_SIZE];

    private LorveriaCacheManager() { }

    /**
     * Creates the one shared instance on first use; synchronized so two simultaneous first calls
     * cannot create two instances.
     */
    public synchronized static LorveriaCacheManager getInstance() {
        if (instance == null) {
            Log.v(TAG, "Singleton created");
            instance = new LorveriaCacheManager();
        }
        return instance;
    }

    /**
     * Maps an image number to a drawable bundled in the app; only number 1 has one, and every
     * other number logs a warning and returns 0.
     */
    public int getShippedImageResource(@IntRange(from=1, to= LORVERIA_IMAGE_CACHE_SIZE) int requestedImageNumber) {
        int imageResource = 0;
        switch (requestedImageNumber) {
            case 1: {
                imageResource = R.drawable.colorwheel;
                break;
            }

            default: {
                Log.w(TAG, "Shipped resource requested which wasn't shipped with the app: " + requestedImageNumber);
            }
        }

        return imageResource;
    }

    public boolean isImageCached(@IntRange(from=1, to=LORVERIA_IMAGE_CACHE_SIZE) int requestedImageNumber) {
        return cachedImages[requestedImageNumber - 1] != null;
    }

    public int getCachedImageMask() {
        int mask = 0;

        // Eww... bits
        for (int i = 0, mask_bit = 1; i < LORVERIA_IMAGE_CACHE_SIZE; i++) {
            // The shift runs before the test, so slot 0 (image 1) sets the bit with value 2 and
            // bit 0 is never set; images 1 and 3 cached give 2 | 8 = 10, and image 31 sets bit 31,
            // which makes the int negative.
            mask_bit = mask_bit << 1; // 1st bit is for images.0, second is for images.1, etc.
            if (cachedImages[i] != null) {
                mask = mask | mask_bit;
            }
        }
        return mask;
    }

    /**
     * Creates a new temp file in the default temp directory with prefix Image plus the number; the
     * extension is used unchanged as the suffix, so no dot is added as in getImageFile, and a null
     * suffix becomes .tmp.
     */
    public File getTemporaryImageFile(@IntRange(from=1, to= LORVERIA_IMAGE_CACHE_SIZE) int requestedImageNumber, String extension) throws IOException {
        String fileName = SIMBLEEUI_IMAGE_BASE_NAME + String.valueOf(requestedImageNumber);

        return File.createTempFile(fileName, extension);
    }

    /**
     * Records the number and extension in memory only, replacing any earlier entry for that
     * number; the file is neither checked nor written.
     */
    public void cacheImage(@IntRange(from=1, to= LORVERIA_IMAGE_CACHE_SIZE) int requestedImageNumber, @NonNull String extension) {
        cachedImages[requestedImageNumber - 1] = new CachedImage(requestedImageNumber, extension);
    }

    /**
     * Returns null when the number is not recorded, otherwise a path built from the recorded
     * extension, e.g. image 7 with png gives Images/Image7.png; the file's existence is not
     * checked.
     */
    @Nullable
    public File getCachedImageFile(@IntRange(from=1, to= LORVERIA_IMAGE_CACHE_SIZE) int requestedImageNumber) {
        CachedImage cachedFile = cachedImages[requestedImageNumber - 1];
        File file = null;

        if (cachedFile != null) {
            String finalName = getImageDirectory() + "/" + SIMBLEEUI_IMAGE_BASE_NAME + requestedImageNumber + "." + cachedFile.getExtension();
            file = new File(finalName);
        }

        return file;
    }

    public File getImageFile(@IntRange(from=1, to= LORVERIA_IMAGE_CACHE_SIZE) int requestedImageNumber, String extension) {

        return new File(getImageDirectory() + "/" + SIMBLEEUI_IMAGE_BASE_NAME + requestedImageNumber + "." + extension);
    }

    public boolean isScreenCached(@IntRange(from=0, to=LORVERIA_SCREEN_CACHE_SIZE) int requestedScreenNumber) {
        return cachedScreens[requestedScreenNumber] != null;
    }

    public File getTemporaryScreenFile(@IntRange(from=0, to= LORVERIA_SCREEN_CACHE_SIZE) int requestedScreenNumber) throws IOException {
        String fileName = "Screen" + String.valueOf(requestedScreenNumber);
        return File.createTempFile(fileName, ".scn");
    }

    /**
     * The name is sketchHash.sketchTimestamp.number, the form setSketchTimestamp parses back; hash
     * 42, timestamp 100 and screen 3 give Screens/42.100.3.
     */
    public File getScreenFile(@IntRange(from=0, to=LORVERIA_SCREEN_CACHE_SIZE) byte requestedScreenNumber) {
        return new File(getScreenDirectory() + "/" + sketchHash + "." + sketchTimestamp + "." + requestedScreenNumber);
    }

    public void cacheScreen(@IntRange(from=0, to= LORVERIA_SCREEN_CACHE_SIZE) int requestedScreenNumber) {


        cachedScreens[requestedScreenNumber] = new CachedScreen(requestedScreenNumber, sketchHash, sketchTimestamp);
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Creates the Images and Screens directories if absent; baseDirectory must already be set
     * because both paths start with it, and the mkdirs results are not checked.
     */
    public void setDomain(String domain) {
        this.domain = domain;

        File f = new File(getImageDirectory());
        if (!f.isDirectory()) {
            f.mkdirs();
        }

        f = new File(getScreenDirectory());
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public long getBaseline() {
        return baseline;
    }

    /**
     * Sets the baseline and reconciles the image record with the disk; cached files are kept only
     * when the value stored in the Baseline file is at least the new one and the new one is
     * non-zero. Stored 5 with new 3 keeps them, stored 3 with new 5 purges them, and new 0 always
     * purges.
     */
    public void setBaseline(long baseline) {
        this.baseline = baseline;

        // Cleared first so the record afterwards holds exactly the files found in the keep branch,
        // and nothing after a purge.
        for (int i=0; i<LORVERIA_IMAGE_CACHE_SIZE; i++) {
            cachedImages[i] = null;
        }

        String baselinePath = getDomainDirectory() + "/" + SIMBLEEUI_BASELINE_FILENAME;
        File f = new File(baselinePath);
        long existingBaseline = 0;
        // A missing file or an empty first line leaves the stored value at 0, which with a
        // positive new baseline leads to a purge.
        if (f.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String line = br.readLine();
                if (line != null) {
                    existingBaseline = Long.parseLong(line);
                }
            } catch (IOException | NumberFormatException e) {
                // An unreadable or non-numeric baseline file counts as 0, which forces a purge.
                existingBaseline = 0;
            }
        }

        // If the existing baseline is >= the new baseline and the new baseline isn't 0, the cached files are still good.
        // Otherwise this is old data.
        if ((existingBaseline >= baseline) && (baseline != 0)) {
            // Length of Image, i.e. 5, the position where the number starts in each file name.
            int index = SIMBLEEUI_IMAGE_BASE_NAME.length();
            File dir = new File(getImageDirectory());

            String imageFileNames[] = dir.list();
            if (imageFileNames != null) {
                for (String imageFileName : imageFileNames) {
                    Log.v(TAG, imageFileName);
                    // The image number sits between the base name and the extension
                    int dotIndex = imageFileName.indexOf('.');
                    // Image12.png has its dot at 7, so the number is 12 and the extension png; a
                    // name without a dot gives dotIndex -1, so only the single character at 5 is
                    // parsed and the extension becomes the whole name. Entries are expected to be
                    // Image<number>.<extension> with numbers 1 to 31.
                    String numberText = dotIndex > index
                            ? imageFileName.substring(index, dotIndex)
                            : Character.toString(imageFileName.charAt(index));
                    int imageNumber = Integer.parseInt(numberText);
                    String extension = imageFileName.substring(dotIndex + 1);

                    cachedImages[imageNumber - 1] = new CachedImage(imageNumber, extension);
                }
            }
        } else{
            // Old data, need to purge and create the new baseline
            File dir = new File(getImageDirectory());
            // The purge deletes every entry in the Images directory, whatever its name; failed
            // deletions are only logged.
            String imageFileNames[] = dir.list();
            if (imageFileNames != null) {
                for (String imageFileName : imageFileNames) {
                    Log.v(TAG, imageFileName);
                    File file = new File(dir.getAbsolutePath() + "/" + imageFileName);
                    boolean deleted = file.delete();
                    if (!deleted) {
                        Log.w(TAG, "Cached file: " + imageFileName + " could not be deleted");
                    }
                }
            }

            try {
                // delete returns false when no Baseline file exists yet, e.g. on first use, which
                // logs a warning but still goes on to write.
                if (!f.delete()) {
                    Log.w(TAG, "Error deleting old baseline file");
                }
                // Only the digits are written, with no newline, and readLine above reads them back
                // as one line.
                String outString = Long.toString(this.baseline);
                try (FileWriter fileWriter = new FileWriter(f)) {
                    fileWriter.append(outString);
                    fileWriter.flush();
                }
            } catch (IOException e) {
                Log.w(TAG, "Error writing new baseline: " + e.getMessage());
            }
        }
    }

    public int getSketchHash() {
        return sketchHash;
    }

    /**
     * Must be set before setSketchTimestamp, which filters screen files against this value.
     */
    public void setSketchHash(int sketchHash) {
        this.sketchHash = sketchHash;
    }

    public long getSketchTimestamp() {
        return sketchTimestamp;
    }

    /**
     * For files with the current hash, older timestamps are deleted and equal or newer ones are
     * recorded under their screen number; files with another hash stay on disk unrecorded. With
     * hash 42 and timestamp 100, 42.90.3 is deleted, 42.100.3 becomes screen 3, and 7.50.1 is
     * ignored.
     */
    public void setSketchTimestamp(long sketchTimestamp) {
        this.sketchTimestamp = sketchTimestamp;

        for (int i = 0; i < LORVERIA_SCREEN_CACHE_SIZE; i++) {
            cachedScreens[i] = null;
        }

        File dir = new File(getScreenDirectory());
        String screenFileNames[] = dir.list();
        if (screenFileNames != null) {
            for (String screenFileName : screenFileNames) {
                Log.v(TAG, screenFileName);
                // split takes a regular expression, so the dot is quoted; each name is expected to
                // have the three parts hash, timestamp and number.
                String[] components = screenFileName.split(Pattern.quote("."));
                long scrTimestamp = Long.parseLong(components[1]);
                int scrSketchHash =  Integer.parseInt(components[0]);

                if (scrSketchHash == sketchHash) {
                    if (scrTimestamp < sketchTimestamp) {
                        File file = new File(dir.getAbsolutePath() + "/" + screenFileName);
                        boolean deleted = file.delete();
                        if (!deleted) {
                            Log.w(TAG, "Cached file: " + screenFileName + " could not be deleted");
                        }
                    } else {
                        int scrNumber = Integer.parseInt(components[2]);
                        // Checked only when Java assertions are enabled.
                        assert (scrNumber < LORVERIA_SCREEN_CACHE_SIZE);
                        cachedScreens[scrNumber] = new CachedScreen(scrNumber, scrSketchHash, scrTimestamp);
                    }
                }
            }
        }
    }

    private String getDomainDirectory() {
        return baseDirectory + "/" + SIMBLEEUI_ROOT_DIRECTORY + "/" + domain;
    }

    private String getImageDirectory() {
        return baseDirectory + "/" + SIMBLEEUI_ROOT_DIRECTORY + "/" + domain + "/" + SIMBLEEUI_IMAGE_DIRECTORY;
    }

    private String getScreenDirectory() {
        return baseDirectory + "/" + SIMBLEEUI_ROOT_DIRECTORY + "/" + domain + "/" + SIMBLEEUI_SCREEN_DIRECTORY;
    }

    /**
     * Must be called before setDomain, setBaseline or setSketchTimestamp, as all their paths start
     * with this value.
     */
    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * Holds the extension so the full file name can be rebuilt; the number mirrors the array slot.
     */
    private class CachedImage
    {
        private int number;
        private String extension;

        public CachedImage(int number, String extension) {
            this.number = number;
            this.extension = extension;
        }

        public int getNumber() {
            return number;
        }

        public String getExtension() {
            return extension;
        }
    }

    private class CachedScreen
    {
        private int number;
        private int sketchHash;
        private long timestamp;

        public CachedScreen(int number, int sketchHash, long timestamp) {
            this.number = number;
            this.sketchHash = sketchHash;
            this.timestamp = timestamp;
        }

        public int getNumber() {
            return number;
        }

        public int getSketchHash() {
            return sketchHash;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

}
