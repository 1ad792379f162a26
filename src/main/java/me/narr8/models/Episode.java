/*
 * Models one catalogue episode that is both a database row and a package stored on the device.
 * setData copies server JSON into the persisted columns and builds EpisodeContent (archive URL,
 * MD5, size, micro updates) and an EpisodePreview from it. setUpState looks at the info, temp and
 * zip files in the serial folder to work out the current State, and checkNeedForUpdate compares
 * the MD5 recorded on disk with the server's. Observers added with addObserver are told about
 * progress, state changes, completions and errors. getProperties runs readPlist on first use,
 * which reads manifest.json and falls back to book.plist.
 */
package me.narr8.models;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

import me.narr8.android.catalog.CatalogData;
import me.narr8.engines.utils.OnlineZipFile;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.FileUtils;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.Utils;
import me.narr8.utils.images.FileCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "episodes")
public class Episode extends NarrMedia implements ICategorized, ISharedObject
{
    /**
     * One page entry, read either from the manifest.json scenes or from a per-language plist. The
     * plist path passes null for file and screen and uses the five-argument constructor, so
     * yotaPages is null as well.
     */
    public class Scene{
        private String file;
        private String name;
        private String screen;
        private String preview;
        private int pageNumber;
        private JSONArray yotaPages;

        public Scene(Integer pageNumber, String file, String screen, String preview, String name){
            this(pageNumber,file,screen,preview,name,null);

        }

        /**
         * pageNumber is an Integer that is unboxed into an int, so passing null throws
         * NullPointerException.
         */
        public Scene(Integer pageNumber, String file, String screen, String preview, String name, JSONArray yotaPages){
            this.pageNumber = pageNumber;
            this.file = file;
            this.screen = screen;
            this.preview = preview;
            this.name = name;
            this.yotaPages = yotaPages;
        }

        public String getPreview(){
            return preview;
        }


        public String getName(){
            return name;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public String getFile() {
            return file;
        }

        public String getScreen() {
            return screen;
        }

        public JSONArray getYotaPages(){
            return  yotaPages;
        }
    }

    /**
     * One incremental content patch. Its number orders the patches; once the patch is installed,
     * that number becomes the episode's microUpdateVersion, which EpisodeContent.hasMicroUpdates
     * compares with the content's updateNumber.
     */
    public static class MicroUpdate{
        public String id;
        public String url;
        public String md5;
        public int size;
        public int number;
        public boolean inProgress = false;
        public Episode episode;

        public MicroUpdate(JSONObject json, Episode episode) throws JSONException {
            this.episode = episode;
            setData(json);
        }

        /**
         * A field is overwritten only when its key is present, so partial JSON keeps earlier
         * values. An "id" inside the nested "file" object wins over a top-level "id" because it is
         * read afterwards.
         */
        public void setData(JSONObject microUpdate) throws JSONException {
            if (microUpdate.has("id")) {
                id = microUpdate.getString("id");
            }
            if (microUpdate.has("number")) {
                number = microUpdate.getInt("number");
            }
            if (microUpdate.has("file")) {
                JSONObject data = microUpdate.getJSONObject("file");
                if (data.has("id")) {
                    id = data.getString("id");
                }
                if (data.has("url")) {
                    url = data.getString("url");
                }
                if (data.has("md5")) {
                    md5 = data.getString("md5");
                }
                if (data.has("size")) {
                    size = data.getInt("size");
                }
            }
        }

        /**
         * Appends the number to the episode directory. For example, directory ".../serials/s1/e5/"
         * and number 3 give ".../serials/s1/e5/3.zip".
         */
        public String getZipPath() {
            return String.format("%s%d.zip", episode.getEpisodeDir(), number);
        }

        /**
         * Writes the number to memory and to the .episodeUpdates file under getPath, and
         * setUpState reads it back from that file later. Only the last value written is kept, so
         * installing a lower number afterwards lowers the version.
         */
        public void markAsInstalled() {
            episode.microUpdateVersion = number;
            Utils.writeTofile(episode.getMicroVersionFile(), (String.valueOf(number)));
        }
    }

    /**
     * Server description of the downloadable package: archive URL, MD5 and size, player type,
     * timestamps and the latest micro update number. It keeps a reference to its Episode so that
     * micro updates can build paths and read the installed version.
     */
    public static class EpisodeContent {
        private String contentURL;
        private String contentMD5;
        private JSONObject data;
        private Type player;
        private long dateContentUpdated;
        private long dateContentCreated;
        private String contentStatus;
        private String contentId;
        private Long contentSize;
        private int updateNumber = 0;
        private boolean microUpdating = false;
        private ArrayList<MicroUpdate> microUpdates = new ArrayList<MicroUpdate>();
        private Episode episode;

        public EpisodeContent(Episode episode, JSONObject data) throws JSONException {
            this.episode = episode;
            setData(data);
        }

        /**
         * data is always replaced; every other field changes only when its key is present. Any
         * exception while reading "player" is logged and leaves the previous player type in place.
         */
        public void setData(JSONObject data) throws JSONException {
            this.data = data;
            if(data.has("file")){
                JSONObject file = data.getJSONObject("file");
                if(file.has("url"))
                    contentURL = file.getString("url");
                if(file.has("md5"))
                    contentMD5 = file.getString("md5");
                if(file.has("size"))
                    contentSize = file.getLong("size");
            }
            if(data.has("status"))
                contentStatus = data.getString("status");
            if(data.has("id"))
                contentId = data.getString("id");
            try {
                if(data.has("player"))
                    player = Type.getByString(data.getString("player"));
            } catch (Exception e) {
                Log.e("NARR8", "Error: ", e);
                // skip
            }

            if(data.has("updated")){
                dateContentUpdated = data.getLong("updated");
            }
            if(data.has("created")){
                dateContentCreated = data.getLong("created");
            }
            if(data.has("updateNumber")){
                updateNumber = data.getInt("updateNumber");
            }
        }
        public String getId() {
            return contentId;
        }

        public String getStatus() {
            return contentStatus;
        }

        /**
         * contentSize is a Long that stays null when no file size was parsed, and unboxing it here
         * then throws NullPointerException.
         */
        public long getSize() {
            return contentSize;
        }

        public String getURL() {
            return contentURL;
        }

        public String getMD5() {
            return contentMD5;
        }

        public JSONObject getData() {
            return data;
        }

        public Type getPlayerType() {
            return player;
        }

        public long getDateUpdated() {
            return dateContentUpdated;
        }

        public long getDateCreated() {
            return dateContentCreated;
        }

        public int getUpdateNumber() {
            return updateNumber;
        }

        public ArrayList<MicroUpdate> getMicroUpdates() {
            return microUpdates;
        }

        /**
         * Replaces the whole list. An entry whose JSON fails to parse is logged and skipped, so
         * the list can be shorter than the array.
         */
        public void setMicroUpdates(JSONArray data) {
            microUpdates.clear();
            for(int i = 0; i < data.length(); i++){
                try {
                    microUpdates.add(new MicroUpdate(data.getJSONObject(i),episode));
                } catch (JSONException e) {
                    Log.e("NARR8", "Error: ", e);
                }
            }
        }

        /**
         * Example: updateNumber 4 with installed version 2 returns true. While
         * setMicroUpdating(true) is in effect it returns false, whatever the numbers are.
         */
        public boolean hasMicroUpdates() {
            return !microUpdating && (updateNumber > episode.getMicroUpdateVersion());
        }

        public boolean isMicroUpdating() {
            return microUpdating;
        }

        public void setMicroUpdating(boolean microUpdating) {
            this.microUpdating = microUpdating;
        }

        public Episode getEpisode() {
            return episode;
        }

    }

    /**
     * Settings read from manifest.json or book.plist. orientation is 1 for portrait and 0
     * otherwise. flManifest records that manifest.json supplied scenes, and while it is set
     * readScenePlist does nothing.
     */
    public class Properties{
        public String name;
        public Type type = Type.HTML;
        public ArrayList<String> pages = new ArrayList<String>();
        public HashMap<String,String> languages = new HashMap<String, String>();
        public Integer orientation = 0;
        public ArrayList<Scene> scenes = new ArrayList<Scene>();
        public boolean flManifest = false;
        public boolean phoneZoom = false;
        public String screenPosition;
        public boolean hasVideo;
        public int textColor = 0xff000000;
        public String textBackground = null;
        public boolean autoRotate = false;
    }

    /**
     * The Episode notifies observers from the last to the first, so an observer can remove itself
     * inside a callback without another observer being skipped.
     */
    public static abstract class EpisodeStateObserver {
        public abstract void onProgressChanged(Episode episode, int progressPercent);
        public abstract void onStateChanged(Episode episode, State newState);
        public abstract void onStateComplete(Episode episode, State newState);
        public abstract void onError(Episode episode, State newState, Exception ex);
    }

    /**
     * inProgress treats Downloading, Unpacking, CheckingMD5 and GetingVideoFrames as busy.
     * setUpState can restore any constant whose name was written to the temp file.
     */
    public static enum State{
        NeedToBuy,
        Available,
        ReadyForRead,
        Downloading,
        Unpacking,
        CheckingMD5,
        GetingVideoFrames
    }

    public static enum Type{
        HTML,
        VIDEO,
        UNIVERSAL;

        /**
         * Matching ignores case. "chrono" maps to VIDEO; "noname" and any unknown value map to
         * UNIVERSAL. A null argument throws NullPointerException.
         */
        public static Type getByString(String val){
            return val.toLowerCase().equals("html") ? HTML :
                    val.toLowerCase().equals("video") ? VIDEO :
                            val.toLowerCase().equals("chrono") ? VIDEO :
                                    val.toLowerCase().equals("universal") ? UNIVERSAL :
                                            val.toLowerCase().equals("noname") ? UNIVERSAL : UNIVERSAL;
        }
    }

    private static final String TAG = "NARR8";

    public static final String TYPE_EPISODE = "episode";

    public static final String TYPE_BOOK = "book";

    @DatabaseField(columnName = "seasonNumber")
    protected int seasonNumber;

    @DatabaseField(columnName = "episodeNumber")
    protected int episodeNumber;

    @DatabaseField(columnName = "authorId")
    private String authorId;

    @DatabaseField(columnName = "authorName")
    private String authorName;

    @DatabaseField(columnName = "serialId", index = true)
    protected String serialId;

    @DatabaseField(columnName = "datePublish")
    private long datePublish;

    @DatabaseField(columnName = "price")
    private int price;

    @DatabaseField(columnName = "autoPlay")
    private boolean autoPlay = false;

    @DatabaseField(columnName = "autoPlayPrice")
    private int autoPlayPrice = 0;

    /**
     * Raw JSON text of the content object. It is a column so that getContent can rebuild
     * EpisodeContent after a database load, because the content field itself is not persisted.
     */
    @DatabaseField(columnName = "content")
    protected String contentData;

    /**
     * useGetSet makes ORMLite go through getPreviewData and setPreviewData, so loading a row also
     * rebuilds episodePreview.
     */
    @DatabaseField(columnName = "preview", useGetSet = true)
    private String previewData;

    /**
     * null means the value has not been looked up yet; isRead loads it from preferences once and
     * then caches it.
     */
    @DatabaseField(columnName = "isRead")
    private Boolean isRead = null;


    @DatabaseField(columnName = "studioId")
    private int studioId;

    protected EpisodeContent content;

    /**
     * -1 means the episode has no category of its own, and includedInCategory then defers to the
     * serial.
     */
    @DatabaseField(columnName = "categoryId")
    private int categoryId = -1;

    @DatabaseField(columnName = "userStory")
    private boolean userStory = false;

    @DatabaseField(columnName = "purchased")
    private boolean purchased = false;

    @DatabaseField(columnName = "isFreeForMe")
    protected boolean isFreeForMe = false;

    @DatabaseField(columnName = "isAudioBook")
    private boolean isAudioBook = false;

    private Serial serial;

    private Properties properties = null;

    /**
     * Stays Available until setUpState inspects storage or setState changes it.
     */
    private State state = State.Available;

    private ArrayList<EpisodeStateObserver> episodeObservers = new ArrayList<EpisodeStateObserver>();

    /**
     * Percent within the current state only. setState resets it to 0, and getProgressForUI maps it
     * onto the overall bar.
     */
    private int someProgress = 0;

    private boolean errorOccured = false;

    private boolean isNew = false;

    public static final String FILE_MANIFEST = "manifest.json";

    private boolean isNeedUpdate = false;

    /**
     * MD5 of the installed package, taken from the first line of the info file by
     * checkNeedForUpdate. contentIdCurrent comes from the second line.
     */
    private String md5Current = null;

    private String contentIdCurrent = null;

    protected EpisodePreview episodePreview = null;

    protected boolean isEpisodePreview = false;

    private boolean autoPlayPurchased = false;

    private int microUpdateVersion = 0;

    private boolean online = false;

    private boolean contentForOnlineUpdated = false;

    /**
     * Cached archive handles. The getters reopen them when the URL or the path changes, and
     * closeZips releases them.
     */
    private OnlineZipFile onlineZip = null;

    private ZipFile localZip = null;

    public static final String FILE_MICRO_V = ".episodeUpdates";

    public Episode() {}

    public Episode(JSONObject data) throws JSONException {
        setData(data);
    }

    /**
     * Each snake_case key is optional, and an absent key keeps its prior value. The content object
     * is stored as text and also parsed. An existing EpisodeContent is updated in place, so its
     * micro update list and microUpdating flag survive.
     */
    @Override
    public Episode setData(JSONObject data) throws JSONException {
        super.setData(data);

        if(data.has("serial_id")){
            serialId = data.getString("serial_id");
        }

        if(data.has("studio_id")){
            studioId = data.getInt("studio_id");
        }

        if(data.has("number")){
            episodeNumber = data.getInt("number");
        }

        if(data.has("season")){
            seasonNumber = data.getInt("season");
        }
        if(data.has("author_id")){
            authorId = data.getString("author_id");
        }
        if(data.has("author_name")){
            authorName = data.getString("author_name");
        }
        if(data.has("price")){
            price = data.getInt("price");
        }
        if(data.has("publish_date")){
            datePublish = data.getLong("publish_date");
        }
        if(data.has("content")) {
            contentData = data.getString("content");
            if(content == null)
                content = new EpisodeContent(this,data.getJSONObject("content"));
            else
                content.setData(data.getJSONObject("content"));
        }
        if(data.has("preview")) {
            setPreviewData(data.getString("preview"));
        }

        if(data.has("autoplay")) {
            autoPlay = data.getBoolean("autoplay");
        }
        if(data.has("autoplayPurchased")) {
            autoPlayPurchased = data.getBoolean("autoplayPurchased");
        }
        if(data.has("autoplayPrice")) {
            autoPlayPrice = data.getInt("autoplayPrice");
        }
        if(data.has("category_id")) {
            categoryId = data.getInt("category_id");
        }

        if(data.has("audio")) {
            isAudioBook = data.getBoolean("audio");
        }
        return this;
    }

    /**
     * Example: season 1, episode 3 and name "Pilot" give "S01EP03 Pilot"; numbers above 99 just
     * widen.
     */
    public String getFormatedTitle(){
        return String.format("S%02dEP%02d %s", getSeasonNumber(), getEpisodeNumber(), getName());
    }

    public Serial getSerial() {
        return serial;
    }

    public String getSerialId(){
        return serialId;
    }

    public Integer getEpisodeNumber(){
        return episodeNumber;
    }

    public Integer getSeasonNumber(){
        return seasonNumber;
    }

    /**
     * Attaches the serial only when its id equals serialId; a serial with a different id is
     * ignored without notice. setSerialForcibly instead rewrites serialId and userStory.
     */
    public void setSerial(Serial staticSerial) {
        if(staticSerial.getId().equals(this.serialId)){
            serial = staticSerial;
        }
    }

    public void setSerialForcibly(Serial staticSerial) {
        serial = staticSerial;
        serialId = staticSerial.id;
        userStory = staticSerial.isFake();
    }

    @Override
    public Long getDateCreated(){
        return dateCreated;
    }

    public Long getDatePublish(){
        return datePublish;
    }

    public int getPrice(){
        return price;
    }

    public boolean isAutoPlayEnabled() {
        return autoPlay;
    }

    public boolean isAutoPlayPurchased() {
        return autoPlayPurchased;
    }

    public void setAutoPlayPurchased(boolean aPurchased) {
        autoPlayPurchased = aPurchased;
    }

    public int getAutoPlayPrice() {
        return autoPlayPrice;
    }

    public int getStudioId() {
        return studioId;
    }

    /**
     * Parses contentData when setData did not build content, as after a database load. A parse
     * failure is swallowed and null is returned.
     */
    public EpisodeContent getContent() {
    	if (content == null && contentData != null) {
    		try {
				content = new EpisodeContent(this, new JSONObject(contentData));
			} catch (Exception e) {}
    	}
        return content;
    }

    public EpisodePreview getEpisodePreview(){
        return episodePreview;
    }

    public ArrayList<EpisodeStateObserver> getEpisodeObservers(){
        return episodeObservers;
    }

    /**
     * Reads the files only on the first call. resetProperties clears the cache so the next call
     * reads them again.
     */
    public Properties getProperties() {
        if(properties == null){
            readPlist();
        }

        return properties;
    }

    public boolean isFree() {
        return getPrice() == 0;
    }

    public void resetProperties(){
        properties = null;
    }

    public boolean isErrorOccured(){
        return errorOccured;
    }

    /**
     * The value is stored in preferences under "epIsRead_" followed by the episode id, the same
     * key that markAsRead writes.
     */
    public boolean isRead() {
    	if (isRead == null) {
    		isRead = ExActivity.appDataPreference.getBoolean( "epIsRead_" + this.id );
    	}
        return isRead;
    }

    public boolean isEpisodePreview(){
        return isEpisodePreview;
    }

    public void markAsRead() {
    	this.isRead = true;
    	ExActivity.appDataPreference.setValue( "epIsRead_" + this.id, true );
    }

    /**
     * For user stories the serial id is replaced by null, which String.format prints as "null", so
     * all user stories share one folder.
     */
    public String getSerialFolder() {
        return String.format("%s/serials/%s", FileCache.PATH,(userStory ? null : getSerialId()));
    }

    public String getPath() {
    	// Encrypted episodes return a base address on a local HTTP server. Other episodes return
    	// the data folder inside their own folder.
    	return isEncrypted() ? "http://localhost:8473/" : String.format("%s/%s/data/", getSerialFolder(), getId());
    }

    public String getEpisodeDir(){
        // For packed episodes this is the zip file itself, the same path as getZipPath; otherwise
        // it is the episode folder, with a trailing slash.
        return isWithoutUnpacking() ? (String.format("%s/%s.zip",getSerialFolder(),getId())) : String.format("%s/%s/", getSerialFolder(), getId());
    }

    // Encrypted episodes and audio books are kept as zip archives.
    public boolean isWithoutUnpacking() {
        return isEncrypted() || isAudioBook(); 
    }

    public String getZipPath(){
        return String.format("%s/%s.zip",getSerialFolder(), getId());
    }

    public State getState() {
        return state;
    }

    public String getMd5Current(){
        return md5Current;
    }

    public void setMd5Current(String md5Current){
        this.md5Current = md5Current;
    }

    public String getCurrentContentId(){
        return contentIdCurrent;
    }

    public void setCurrentContentId(String contentIdCurrent){
        this.contentIdCurrent = contentIdCurrent;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isFreeForMe() {
        return isFreeForMe;
    }

    public void setFreeForMe(boolean isFreeForMe) {
        this.isFreeForMe = isFreeForMe;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isUserStory() {
        return userStory;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public boolean isAudioBook() {
        return isAudioBook;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /**
     * Only a real change resets the progress, the error flag and the update flag and then notifies
     * observers. Setting the current state again does nothing.
     */
    public void setState(State state) {
        if(this.state != state){
            this.state = state;
            this.someProgress = 0;
            this.errorOccured = false;
            this.isNeedUpdate = false;
            onStateChanged(state);
        }
    }

    public boolean inProgress(){
        return state == State.Downloading || state == State.CheckingMD5 || state == State.Unpacking || state == State.GetingVideoFrames;
    }

    public String getShareLink() {
        return String.format("episode/show/%s/?lang=%s", id, ExActivity.getAppLang());
    }

    /**
     * Duplicates are skipped using contains, which compares with equals.
     */
    public void addObserver(EpisodeStateObserver obs){
        if(!episodeObservers.contains(obs)){
            episodeObservers.add(obs);
        }
    }

    public void removeObserver(EpisodeStateObserver obs){
        episodeObservers.remove(obs);
    }

    public int getProceesProgress(){
        return someProgress;
    }

    public void setProcessProgress(int progress){
        someProgress = progress;
    }

    public void setAudioBook(boolean isAudioBook) {
        this.isAudioBook = isAudioBook;
    }

    @Override
    public String getSearchIndex() {
        // Built once from the name plus the author name for fake serials, or the serial name
        // otherwise, and lowercased on every call. While searchIndex is still null, serial must be
        // set.
        if (searchIndex == null) {
            if (serial.isFake()) {
                this.searchIndex = name + authorName;
            } else {
                this.searchIndex = name + serial.getName();
            }
        }
        this.searchIndex = searchIndex.toLowerCase();
        return searchIndex;
    }

    @Override
    public boolean includedInCategory(Integer searchCatId) {
        if(categoryId != -1){
            // сериал обладает категорией польше чем дефолтная -1 нужно проверить совпадение id категории серила
            return categoryId == searchCatId;
        } else {
            // если сериал не ест то и нас нет
            if(serial == null) {
                return false;
            }
            // фейковый сериал без установленной категории подходит под любую категорию
            if(serial.isFake()){
                return true;
            } else {
                // в противно случае проверяем проверяем по серилу
                return serial.includedInCategory(searchCatId);
            }
        }
    }

    @Override
    public boolean includedInCategory(Category category) {
        return includedInCategory(category.getId());
    }

    /**
     * Uses the catalogue's current copy of the serial and falls back to the attached one. Returns
     * null when there is no serial, when this episode is not in the list, or when it is last in
     * the getEpisodes order.
     */
    public Episode getNextEpisode() {
        if(serial == null){
          return null;
        }
        Serial serial_ = CatalogData.getSerialById(serial.getId());
        if(serial_ == null){
            serial_ = serial;
        }
        final ArrayList<Episode> episodes = serial_.getEpisodes();
        int myIndex = -1;
        Episode nextEpisode = null;
        for (int i = 0; i < episodes.size(); i++) {
            final Episode episode = episodes.get(i);
            if(getId().equals(episode.getId())){
               myIndex = i;
               break;
            }
        }
        if(myIndex != -1 && episodes.size() > myIndex + 1){
            nextEpisode = episodes.get(myIndex + 1);
        }
        return nextEpisode;
    }

    public File getTempFile(){
        return new File(String.format("%s/%s.tmp",getSerialFolder(),getId()));
    }

    /**
     * A packed episode has no folder, so its marker sits beside the zip and is named .episodeInfo
     * plus the id. episodeExist treats the presence of this file as meaning the episode is
     * installed.
     */
    public File getInfoFile() {
    	return isWithoutUnpacking() ?  new File( getSerialFolder(),".episodeInfo" + id ) :
            new File(getPath(), ".episodeInfo");
    }

    public File getMicroVersionFile(){
        return new File(getPath(), Episode.FILE_MICRO_V);
    }

    @Deprecated
    private File getManifestFile(){
        return new File(getPath(), Episode.FILE_MANIFEST);
    }

    private static final String FILE_INFO = ".episodeInfo";

    /**
     * True when the full episode or its preview is on storage, or when the episode belongs to the
     * fake serial "fanBooks". When neither package exists, getSerial must not be null.
     */
    public boolean canBeRemoved(){
        boolean can = episodeExist();
        if (!can) {
            can = episodePreview != null && episodePreview.episodeExist();
        }
        if (!can) {
            can = getSerial().isFake() && getSerial().getId().equals("fanBooks");
        }
        Log.w(TAG, String.format("canBeRemoved() %s : %s",can, toString()));
        return can;
    }

    public State setUpState(){
        return setUpState(false);
    }

    /**
     * Checks run in this order: an installed episode, then a temp file holding a State name from
     * an interrupted operation, then a bare zip, which counts as Downloading, and finally
     * Available. An unreadable temp file is deleted and the check runs once more with isFinal set,
     * so the recursion is one level deep. Text that is not a State name makes valueOf throw.
     * Unlike setState, this assigns state directly and notifies no one.
     */
    public State setUpState(final boolean isFinal) {
        if (episodeExist()) {
            state = State.ReadyForRead;
            checkNeedForUpdate();
        }
        else if (getTempFile().exists()) {
            String stateFromFile = Utils.readFromFile(getTempFile());
            if (stateFromFile != null) {
                state = State.valueOf(stateFromFile);
            } else if(!isFinal) {
                getTempFile().delete();
                return setUpState(true);
            }
        }
        else if(episodeZipExist()){
            state = State.Downloading;
        }
        else {
            state = State.Available;
        }

        // Runs whatever the state is. A blank or unparsable file keeps the previous version.
        if(getMicroVersionFile().exists()){
            String number = null;
            try {
                number = Utils.readFromFile(getMicroVersionFile());
                if(number != null && !number.equals("")){
                    microUpdateVersion = Integer.parseInt(number);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
            }
        }
        return state;
    }

    public String getPreviewData() {
        return previewData;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isContentForOnlineUpdated(){
        return contentForOnlineUpdated;
    }

    public void setContentForOnlineUpdated(boolean forOnlineUpdated){
        contentForOnlineUpdated = forOnlineUpdated;
    }

    /**
     * The EpisodePreview, new or existing, is given the JSON wrapped under "preview".
     */
    public void setPreviewData(String previewData) {
        this.previewData  = previewData;
        // A null value leaves the existing episodePreview in place; invalid JSON is only logged.
        if (previewData != null) {
            try {
                JSONObject dataForEpisodePreview = new JSONObject();
                dataForEpisodePreview.put("preview",new JSONObject(previewData));
                if(episodePreview == null) {
                    episodePreview = new EpisodePreview(this, dataForEpisodePreview);
                }
                else {
                    episodePreview.setData(dataForEpisodePreview);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Always starts from fresh default Properties. manifest.json is read through Narr8Utils, and
     * if it contains scenes the method returns there. Otherwise, including when manifest.json is
     * missing or broken, the values it did set are kept and book.plist in getPath is parsed over
     * them.
     */
    public void readPlist() {
	    this.properties = new Properties();
        this.properties.flManifest = false;
	    try {
            InputStream in = Narr8Utils.getEpisodeFileInputStream(this,FILE_MANIFEST);
            JSONObject json = new JSONObject(Utils.readAllLinesFromFile(in));
            if (json.has("name")) {
                this.properties.name = json.getString("name");
            }
            if (json.has("type")) {
                this.properties.type = Type.getByString(json.getString("type"));
            }

            if (json.has("orientation")) {
                // Example: "Portrait" gives 1, while "landscape" or any other text gives 0.
                this.properties.orientation = json.getString("orientation").toLowerCase().equals("portrait") ? 1 : 0;
            }

            if (json.has("screenshot_position")) {
                this.properties.screenPosition = json.getString("screenshot_position");
            }

            if (json.has("languages")) {
                JSONArray jsonLanguages = json.getJSONArray("languages");
                this.properties.languages.clear();
                for (int i = 0; i < jsonLanguages.length(); i++) {
                    // Each language code maps to itself here, whereas book.plist maps each code to
                    // its folder.
                    this.properties.languages.put(
                        jsonLanguages.getString(i)
                        ,jsonLanguages.getString(i)
                    );
                }
            }

            if (json.has("scenes")) {
                this.properties.scenes.clear();
                JSONArray jsonScenes = json.getJSONArray("scenes");
	            for (int i = 0; i < jsonScenes.length(); i++){
                    try {
                        Log.w(TAG, "READ SCENE " + i);
                        JSONObject scene = jsonScenes.getJSONObject(i);
                        // A scene without page_number throws; the error is logged and the scene
                        // skipped. The other keys default to "".
                        this.properties.scenes.add(
                            new Scene(
                                scene.getInt("page_number"),
                                scene.optString("file_name",""),
                                scene.optString("screenshot",""),
                                scene.optString("contents_image",""),
                                scene.optString("name",""),
                                scene.optJSONArray("yota_screens")
                            ));
                    } catch (Exception ex) {
                        Log.e(TAG, "Error: ", ex);
                    }
                }
	            // Set even when the scenes array is empty, which still skips book.plist and
	            // readScenePlist.
	            this.properties.flManifest = true;
            }
            if (json.has("video")) {
                try {
                    this.properties.hasVideo = json.getJSONArray("video").length() > 0;
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
            if (json.has("phone_zoom")) {
                this.properties.phoneZoom = json.getBoolean("phone_zoom");
            }
            if (json.has("auto_rotate")) {
                try {
                    JSONArray auto = json.getJSONArray("auto_rotate");
                    // auto_rotate lists device types. It matches when any entry, trimmed and
                    // lowercased, equals Constants.D_TYPE.
                    String currentType = Constants.D_TYPE.toString().toLowerCase().trim();

                    for (int i = 0; i < auto.length(); i++) {
                        if (auto.getString(i).trim().toLowerCase().equals(currentType)) {
                            this.properties.autoRotate = true;
                            break;
                        }
                    }
                } catch (Exception exception) {
                    // malformed auto_rotate field is ignored
                }
            }

            if (this.properties.flManifest) {
                return;
            }
		} catch (Exception e) {
            Log.e(TAG, "Error: ", e);
		}

        try {
		    NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(new File(getPath() + "book.plist"));
            if (rootDict.objectForKey("name") != null) {
                this.properties.name = rootDict.objectForKey("name").toString();
            }

            if (rootDict.objectForKey("book type") != null) {
                this.properties.type = Type.getByString(rootDict.objectForKey("book type").toString());
            }

            if (rootDict.objectForKey("orientation") != null) {
                this.properties.orientation = rootDict.objectForKey("orientation").toString().toLowerCase().equals("portrait") ? 1 : 0;
            }

            if (rootDict.objectForKey("pages") != null) {
                NSObject[] pages = ((com.dd.plist.NSArray) rootDict.objectForKey("pages")).getArray();
                this.properties.pages.clear();
                for (NSObject page : pages) {
                    this.properties.pages.add(page.toString());
                }
            }

            if (rootDict.objectForKey("supportedLanguages") != null) {
                NSObject[] langs = ((com.dd.plist.NSArray) rootDict.objectForKey("supportedLanguages")).getArray();
                this.properties.languages.clear();
                for (NSObject nsObject : langs) {
                    NSDictionary nsLang = (com.dd.plist.NSDictionary) nsObject;
                    // Codes are lowercased so that readScenePlist, which lowercases its argument,
                    // finds them.
                    String lang = nsLang.objectForKey("code").toString().toLowerCase();
                    this.properties.languages.put(lang, nsLang.objectForKey("folder").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Only plist-based episodes get here, and getProperties must have run first because properties
     * is dereferenced. The path is folder/LANG.plist; for example, "en" with folder "English"
     * gives "English/EN.plist". The encrypted-episode stream is closed in the finally block.
     * Scenes are replaced only when the plist has a scenes array.
     */
    public void readScenePlist(String lang) {
        if (this.properties.flManifest) {
            return;
        }
        InputStream in = null;
        try {
            NSDictionary rootDict;
            if (!isEncrypted()) {
                String file = getPath() + ((String)this.properties.languages.get(lang.toLowerCase())) + "/" + lang.toUpperCase() + ".plist";
                rootDict = (NSDictionary) PropertyListParser.parse(new File(file));
            }
            else {
            	in = Narr8Utils.getEpisodeFileInputStream(this, this.properties.languages.get(lang.toLowerCase()) + "/" + lang.toUpperCase() + ".plist");
            	rootDict = (NSDictionary) PropertyListParser.parse(in);
            }
            if (rootDict.objectForKey("scenes") != null) {
                NSObject[] scenes = ((com.dd.plist.NSArray) rootDict.objectForKey("scenes")).getArray();
	            this.properties.scenes.clear();
                for (NSObject scene : scenes) {
	                try {
		                NSDictionary nsScene = (com.dd.plist.NSDictionary) scene;
		                this.properties.scenes.add(new Scene(
                            Integer.parseInt(nsScene.objectForKey("pageNumber").toString()),
                            null,
                            null,
                            nsScene.objectForKey("image").toString(),
			                nsScene.objectForKey("name").toString()));
	                } catch (Exception ex) {
                        Log.e(TAG, "Error: ", ex);
	                }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
        finally {
        	if (in != null) {
        		try { in.close();} catch (Exception ex) {}
        	}
        }

    }

    public String getLangPath(String lang) {
        return getPath() + lang.toLowerCase() + "/";
    }

    /**
     * For encrypted episodes the info file is not enough; Narr8Utils.isLicenceValid must also
     * accept the episode.
     */
    public boolean episodeExist() {
        return isEncrypted() ? getInfoFile().exists() && Narr8Utils.isLicenceValid(this) : getInfoFile().exists();
    }

    /**
     * Reads the installed MD5 and content id from the info file. An update is flagged when the
     * server MD5 is known and either no installed MD5 was recorded or the two differ after
     * trimming.
     */
    public void checkNeedForUpdate(){
        isNeedUpdate = false;
        if (episodeExist()) {
            ArrayList<String> data = null;
            if(getInfoFile().exists()){
                data = Utils.readLinesFromFile(getInfoFile());
            }
            if(data != null) {
                if (data.size() > 0) {
                    md5Current = data.get(0);
                }
                if (data.size() > 1) {
                    contentIdCurrent = data.get(1);
                }
            }
            if(content != null && content.getMD5() != null) {
                if (md5Current == null) {
                    isNeedUpdate = true;
                } else {
                    isNeedUpdate = !md5Current.trim().equals(content.getMD5().trim());
                }
            }
        }
    }

    /**
     * Recomputes from the cached md5Current without reading the file again, so setUpState or
     * checkNeedForUpdate must have loaded it earlier.
     */
    public boolean isNeedUpdate(){
        if(episodeExist() && content != null && content.getMD5() != null) {
            if (md5Current == null) {
                isNeedUpdate = true;
            } else {
                isNeedUpdate = !md5Current.trim().equals(content.getMD5().trim());
            }
        }
        else {
            isNeedUpdate = false;
        }
        return isNeedUpdate;
    }

    public boolean episodeZipExist() {
        return (new File(getZipPath())).exists();
    }

    /**
     * On a new thread, finds video files by extension under getPath and its subfolders and saves a
     * first-frame and a last-frame image beside each one. Then, on the UI thread, it reports
     * Unpacking as completed and moves to ReadyForRead.
     */
    public void preInitialize(){
        new Thread(){
            private void getVideoFiles(File dir, final ArrayList<File[]> videoFilesStore){
                FileFilter ff = new FileFilter(){
                    final String[] typeList = new String[]{".mp4",".avi",".mkv",".mpeg",".3gp"};
                    @Override
                    public boolean accept(File pathname) {
                        // A directory is searched with this same filter, which stores its videos,
                        // and is then rejected. This is how nested folders are walked.
                        if(!pathname.isDirectory()){
                            for(String type : typeList) {
                                if(pathname.getPath().endsWith(type)){
                                    return true;
                                }
                            }
                            return false;
                        }
                        // video files of subfolders are collected here, the folder itself is not accepted
                        File[] videoFiles = pathname.listFiles(this);
                        if(videoFiles.length > 0){
                            videoFilesStore.add(videoFiles);
                        }
                        return false;
                    }
                };

                File[] videoFiles = dir.listFiles(ff);
                if(videoFiles.length > 0){
                    videoFilesStore.add(videoFiles);
                }
            }
            @Override
            public void run() {
                Log.v(TAG,"Begin preparing video images".toUpperCase());
                ArrayList<File[]> videoFilesStore = new ArrayList<File[]>();
                getVideoFiles(new File(getPath()), videoFilesStore);
                for(File[] files : videoFilesStore){
                    for(File file : files){
                        Log.v(TAG, "PREPAREING IMAGES FOR VIDEO: " + file);
                        // The frames are written as the video path plus "_firstFrame" and plus
                        // "_lastFrame".
                        me.narr8.utils.images.Utils.saveVideoFrameToFile(file.getAbsolutePath(),0l,new File(file+"_firstFrame"));
                        me.narr8.utils.images.Utils.saveVideoFrameToFile(file.getAbsolutePath(),-1l,new File(file+"_lastFrame"));
                    }
                }
                Log.v(TAG,"PREPARING IMAGES COMPLETED");
                ExActivity.lastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStateCompleted(Episode.State.Unpacking);
                        setState(Episode.State.ReadyForRead);
                    }
                });
            }
        }.start();
    }

    /**
     * The value is stored before observers run, so any of them reading getProceesProgress sees the
     * new percent.
     */
    public void onProgress(int progressPercent){
        Log.i("NARR8",String.format(">>NEW PROGRESS! Episode: [%d] %s; PROGRESS: %d",hashCode(), getFormatedTitle(), progressPercent));
        someProgress = progressPercent;
        for(int i = episodeObservers.size() - 1; i >= 0; --i){
            episodeObservers.get(i).onProgressChanged(this,progressPercent);
        }
    }

    public void onStateChanged(State newState){
        Log.v(TAG,String.format(">>NEW STATE! Episode: [%d] %s ; STATE: %s",hashCode(), getFormatedTitle(), newState.toString()));
        for(int i = episodeObservers.size() - 1; i >= 0; --i){
            episodeObservers.get(i).onStateChanged(this,newState);
        }
    }

    public void onStateCompleted(State newState){
        Log.v(TAG,String.format(">>STATE COMPLETED! Episode: %s; STATE: %s", getFormatedTitle(), newState.toString()));
        for(int i = episodeObservers.size() - 1; i >= 0; --i){
            episodeObservers.get(i).onStateComplete(this,newState);
        }
    }

    /**
     * The flag is set before observers run, and only a real state change in setState clears it.
     */
    public void onError(State newState, Exception ex){
        Log.w(TAG,String.format(">>ERROR! Episode: %s; STATE: %s; ERROR: %s", getFormatedTitle(), newState.toString(), ex == null ? "" : ex.toString()));
        errorOccured = true;
        for(int i = episodeObservers.size() - 1; i >= 0; --i){
            episodeObservers.get(i).onError(this,newState,ex);
        }
    }

    public int getProgressInvertedForUI(){
        return 100 - getProgressForUI();
    }

    public int getProgressForUI(){
        // для всяких анпакингов гет радар и тд прогрес делится на отдельные части
        // чтобы их объеденить ниже распределение процентов
        int sum = 0;
        switch (state) {
            case Downloading:
                // Packed episodes skip Unpacking, so downloading fills 90 percent instead of 50.
                // For example, 80 percent downloaded shows 72 when packed and 40 otherwise.
                sum = isWithoutUnpacking() ? (someProgress * 9 / 10) : (someProgress / 2);
                break;
            case CheckingMD5:
                sum = isWithoutUnpacking() ? 95 : 55;
                break;
            case Unpacking:
                // For example, 50 percent unpacked gives 60 + 15 = 75, and 50 percent of video
                // frames later gives 95. Any other state shows 0.
                sum = (int)(60.0f+someProgress*.3f);
                break;
            case GetingVideoFrames:
                sum = (int)(90.0+(someProgress*.1));
                break;
            default:
                break;
        }
        return sum;
    }

    public int getMicroUpdateVersion() {
        return microUpdateVersion;
    }

    @Override
    public String getDbId(){
        // The result has the form serialId_id. serialId must be set, because concat is called on
        // it.
        return ((String)serialId).concat("_").concat(id);
    }

    public void deleteFromSDCard() {
    	deleteFromSDCard(null);
    }

    /**
     * Deletes the marker files first, so the synchronous setUpState already reports the episode as
     * not installed. Folders or zips are then removed on a worker thread, the callback runs on
     * that worker thread, and state is evaluated again on the UI thread once the files are gone.
     */
    public void deleteFromSDCard(final Runnable callback) {

	    try {
		    getInfoFile().delete();
            getMicroVersionFile().delete();
            microUpdateVersion = 0;

            if(episodePreview != null){
                episodePreview.getInfoFile().delete();
                episodePreview.onStateChanged(episodePreview.setUpState());
            }
            onStateChanged(setUpState());

            new Thread(){
                @Override
                public void run() {
                    FileUtils.deleteDirectory(new File(getEpisodeDir()));
                    if(episodePreview != null) {
                        FileUtils.deleteDirectory(new File(episodePreview.getEpisodeDir()));
                    }
                    if(callback != null) {
                        callback.run();
                    }
                    ExActivity.lastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onStateChanged(setUpState());
                        }
                    });
                }
            }.start();

	    } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
	    }
    }

    /**
     * Returns the "suffix" field of the iabData JSON, or null when it is absent, null or
     * unparsable.
     */
    public String getCertificate() {
        if (iabData != null) {
            try {
                JSONObject iabJObj = new JSONObject(iabData);
                if (!iabJObj.isNull("suffix"))
                    return iabJObj.getString("suffix");
            } catch (JSONException e) {}
        }
        return null;
    }

    /**
     * Stores "key" and "iv" under epLicense_key_<id> and epLicense_iv_<id>. The id is the
     * installed content id when known and the server content id otherwise, and the getters must
     * resolve the same id. If "iv" is missing, "key" has already been stored.
     */
    public void setLicenseKeys(JSONObject payload) {
	    try {
		    for ( String key : new String[] { "key", "iv" } ) {
			    ExActivity.appDataPreference.setValue(
                    String.format( "epLicense_%s_%s", key,  contentIdCurrent == null ? getContent().getId(): contentIdCurrent),
                    payload.getString(key)
                );
            }
	    } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
	    }
    }

    public String getLicenseKey() {
        return ExActivity.appDataPreference.getString( String.format( "epLicense_key_%s", contentIdCurrent == null ? getContent().getId(): contentIdCurrent) );
    }
    public String getLicenseIV() {
	    return ExActivity.appDataPreference.getString( String.format( "epLicense_iv_%s", contentIdCurrent == null ? getContent().getId(): contentIdCurrent) );
    }

    public boolean isEncrypted(){
        return serial == null ? false : serial.isEncrypted();
    }

    public boolean isOnlinePlayingSuported() {
    	return isEncrypted();
    }

    /**
     * Synchronized so that concurrent callers share one handle; it is reused while the content URL
     * stays the same.
     */
    public synchronized OnlineZipFile getOnlineZip() throws IOException {
    	if (this.onlineZip == null || !this.onlineZip.getArchiveName().equals(getContent().getURL())) {
    		this.onlineZip = new OnlineZipFile(getContent().getURL());
    	}
    	return this.onlineZip;
    }

    public synchronized ZipFile getLocalZip() throws IOException {
    	if (this.localZip == null || !this.localZip.getName().equals(getZipPath())) {
    		this.localZip = new ZipFile(getZipPath());
    	}
    	return this.localZip;
    }

    /**
     * Close errors are ignored, and both fields are cleared so the next getter opens a fresh
     * handle.
     */
    public synchronized void closeZips() {
    	try {
            if (this.localZip != null) {
    		    this.localZip.close();
            }
    	} catch (IOException e) { }

    	try {
            if (this.onlineZip != null) {
    		    this.onlineZip.close();
            }
    	} catch (IOException e) { }

    	this.localZip = null;
    	this.onlineZip = null;
    }

    @Override
    public String toString(){
        // Example: a fake serial gives "Ann - Tale [42]", and a regular one gives "#3. Pilot ("
        // followed by the serial's string form and ")".
        return serial != null && serial.isFake() ? String.format("%s - %s [%s]", authorName, name, id)
                : String.format("#%d. %s (%s)", episodeNumber, name, serial);
    }

    @Override
    public String getShareType() {
        // getSerial must not be null; fake serials share as a book, all others as an episode.
        return getSerial().isFake() ? TYPE_BOOK : TYPE_EPISODE;
    }

}
